/*
 * Describes a user account and the profile of its owner, as read from JSON with Gson. Each
 * property is bound to its JSON key by @SerializedName, so a Kotlin property can be renamed
 * without changing the wire format. Nested classes mirror nested JSON objects.
 */
package id.obvotro.polres.bjn.tersenyum.models

import com.google.gson.annotations.SerializedName

/**
 * Account record: idPemilik and jenisPemilik identify the owner, and pemilik carries that owner's
 * full profile. Only pamtps and hitungOpen have defaults, which are false when the object is built
 * in Kotlin without them.
 */
data class UserInfo(
    @SerializedName("id")
    var id: Int,
    @SerializedName("username")
    var username: String,
    @SerializedName("diverifikasi")
    var diverifikasi: Boolean,
    @SerializedName("id_pemilik")
    var idPemilik: Int,
    @SerializedName("jenis_pemilik")
    var jenisPemilik: String,
    @SerializedName("pemilik")
    var pemilik: Pemilik,
    @SerializedName("pamtps")
    var pamtps: Boolean = false,
    @SerializedName("hitung_open")
    var hitungOpen: Boolean = false
){
    /**
     * Owner profile; personil has this same type, so a profile can hold another profile as deeply
     * as the JSON nests it. statusPimpinan is typed Any?, so Gson keeps whatever JSON value
     * arrives, for example a number as Double or an object as a map.
     */
    data class Pemilik(
        @SerializedName("nrp")
        var nrp: String,
        @SerializedName("nama")
        var nama: String,
        @SerializedName("pangkat")
        var pangkat: String,
        @SerializedName("pangkat_lengkap")
        var pangkatLengkap: String,
        @SerializedName("jabatan")
        var jabatan: String,
        @SerializedName("status_pimpinan")
        var statusPimpinan: Any?,
        @SerializedName("kesatuan")
        var kesatuan: String,
        @SerializedName("induk")
        var induk: String,
        @SerializedName("kelamin")
        var kelamin: String?,
        @SerializedName("bmi")
        var bmi: Bmi?,
        @SerializedName("mulai_dinas")
        var mulaiDinas: String,
        @SerializedName("icon")
        var icon: String?,
        @SerializedName("foto")
        var foto: String?,
        @SerializedName("no_telp")
        var noTelp: String?,
        @SerializedName("alamat")
        var alamat: String?,
        @SerializedName("dinas")
        var dinas: Dinas,
        @SerializedName("ptt_ht")
        var pttHt: Boolean,
        @SerializedName("kapolsek")
        var kapolsek: String?,
        @SerializedName("banner_grid")
        var bannerGrid: String?,
        @SerializedName("sispammako")
        var isSispammako: Boolean,
        @SerializedName("id_personil")
        var idPersonil: Int?,
        @SerializedName("personil")
        var personil: Pemilik?,
        @SerializedName("menu_tigapilar")
        var menuTigapilar: Boolean,
        @SerializedName("kabupaten")
        var kabupaten: List<Kabupaten>?

    ){
        // idKel is read as a number while idKec is read as a string.
        data class Kabupaten(
            @SerializedName("id_kel")
            var idKel: Long?,
            @SerializedName("id_kec")
            var idKec: String?,
            @SerializedName("nama")
            var nama: String?
        )
        // The bmi value is stored as received; nothing here derives it from bb and tb.
        data class Bmi(
            @SerializedName("id")
            var id: Int?,
            @SerializedName("bb")
            var bb: Double?,
            @SerializedName("tb")
            var tb: Double?,
            @SerializedName("bmi")
            var bmi: Double?
        )
        // The service type attached to a profile, with an optional icon.
        data class Dinas(
            @SerializedName("id")
            var id: Int,
            @SerializedName("kegiatan")
            var kegiatan: String,
            @SerializedName("icon")
            var icon: String?
        )
    }
}
