package id.obvotro.polres.bjn.tersenyum.models

import com.google.gson.annotations.SerializedName

/**
 * The sender of a kegiatan, laporan or komentar, as nested in those answers.
 */
data class User(
    @SerializedName("id")
    var id: Int,
    @SerializedName("id_pemilik")
    var idPemilik: Int,
    @SerializedName("jenis_pemilik")
    var jenisPemilik: String,
    @SerializedName("nama")
    var nama: String?,
    @SerializedName("nrp")
    var nrp: String?,
    @SerializedName("jabatan")
    var jabatan: String?,
    @SerializedName("alamat")
    var alamat: String?,
    @SerializedName("no_telp")
    var noTelp: String?,
    @SerializedName("foto")
    var foto: String?
)
