/*
 * Gson-mapped model holding two lists read from the JSON keys "tipe" and "jenis"; each entry's
 * fields follow the snake_case keys named in @SerializedName, and every field is nullable, so an
 * absent key leaves null.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan

import com.google.gson.annotations.SerializedName

data class TipeJenis(
    @SerializedName("tipe")
    var tipe: List<Tipe>?,
    @SerializedName("jenis")
    var jenis: List<Jenis>?
) {
    data class Tipe(
        @SerializedName("id")
        var id: Int?,
        @SerializedName("tipe")
        var tipe: String?,
        @SerializedName("status")
        var status: String?,
        @SerializedName("created_at")
        var createdAt: Any?,
        @SerializedName("updated_at")
        var updatedAt: Any?
    )

    /**
     * Status is typed Any?, unlike the String status in Tipe, so it takes whatever JSON type
     * arrives.
     */
    data class Jenis(
        @SerializedName("id")
        var id: Int?,
        @SerializedName("jenis")
        var jenis: String?,
        @SerializedName("jenis_singkat")
        var jenisSingkat: String?,
        @SerializedName("status")
        var status: Any?,
        @SerializedName("w_tambah")
        var wTambah: String?,
        @SerializedName("w_ubah")
        var wUbah: String?
    )
}
