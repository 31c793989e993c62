/*
 * Gson data model for one record read from JSON, each property bound to a snake_case key through
 * SerializedName. Related objects nest inside it: the posting user, a Tipe, a Jenis and a list of
 * Komentar, each of which may carry its own User.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan

import com.google.gson.annotations.SerializedName
import id.obvotro.polres.bjn.tersenyum.models.User

/**
 * Every property is nullable, so a key that is absent from the JSON or sent as null leaves that
 * property null. The annotations are placed on the backing field, which is where Gson reads them.
 */
data class KegiatanItem(
    @field:SerializedName("id")
    var id: Int?,
    @field:SerializedName("w_kegiatan")
    var wKegiatan: String?,
    @field:SerializedName("judul")
    var judul: String?,
    @field:SerializedName("lat")
    var lat: Double?,
    @field:SerializedName("lng")
    var lng: Double?,
    @field:SerializedName("lokasi")
    var lokasi: String?,
    @field:SerializedName("sasaran")
    var sasaran: String?,
    @field:SerializedName("kuat_pers")
    var kuatPers: String?,
    @field:SerializedName("hasil")
    var hasil: String?,
    @field:SerializedName("jml_giat")
    var jmlGiat: String?,
    @field:SerializedName("jml_tsk")
    var jmlTsk: String?,
    @field:SerializedName("bb")
    var bb: String?,
    @field:SerializedName("perkembangan")
    var perkembangan: String?,
    @field:SerializedName("dasar")
    var dasar: String?,
    @field:SerializedName("keterangan")
    var keterangan: String?,
    @field:SerializedName("dokumentasi")
    var dokumentasi: String?,
    @field:SerializedName("user")
    var user: User?,
    @field:SerializedName("tipe")
    var tipe: Tipe?,
    @field:SerializedName("jenis")
    var jenis: Jenis?,
    @field:SerializedName("komentar")
    var komentar: List<Komentar>?

) {
    /**
     * These properties are typed non-null, but Gson fills fields by reflection rather than through
     * this constructor. A missing key therefore still leaves null in them at runtime.
     */
    data class Komentar(
        @SerializedName("id")
        var id: Int,
        @SerializedName("id_induk")
        var idInduk: String,
        @SerializedName("komentar")
        var komentar: String?,
        @SerializedName("id_user")
        var idUser: String,
        @SerializedName("w_komentar")
        var wKomentar: String,
        @SerializedName("user")
        var user: User
    )

    /**
     * Without a use-site target, SerializedName still lands on the backing field, because it only
     * targets fields and methods.
     */
    data class Tipe(
        @SerializedName("id")
        var id: Int?,
        @SerializedName("tipe")
        var tipe: String?,
        @SerializedName("status")
        var status: String?,
        @SerializedName("created_at")
        var createdAt: String?,
        @SerializedName("updated_at")
        var updatedAt: String?
    )

    /**
     * This class binds the same way as Tipe: w_tambah and w_ubah are kept as raw strings and not
     * parsed here.
     */
    data class Jenis(
        @SerializedName("id")
        var id: Int?,
        @SerializedName("jenis")
        var jenis: String?,
        @SerializedName("jenis_singkat")
        var jenisSingkat: String?,
        @SerializedName("status")
        var status: String?,
        @SerializedName("w_tambah")
        var wTambah: String?,
        @SerializedName("w_ubah")
        var wUbah: String?
    )
}
