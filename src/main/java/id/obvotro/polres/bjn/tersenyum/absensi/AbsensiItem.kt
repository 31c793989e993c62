/*
 * Gson-mapped record read by the list adapter; the JSON key "keterangan" lands in ket, and the
 * other keys match the property names.
 */
package id.obvotro.polres.bjn.tersenyum.absensi

import com.google.gson.annotations.SerializedName

data class AbsensiItem(
        @SerializedName("id") var id: Int,
        @SerializedName("waktu") var waktu: String,
        @SerializedName("jenis") var jenis: String,
        @SerializedName("keterangan") var ket: String,
        @SerializedName("foto") var foto: String,
        @SerializedName("status") var status: String
)
