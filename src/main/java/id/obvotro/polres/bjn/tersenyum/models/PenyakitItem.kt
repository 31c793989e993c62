/*
 * Gson model of a penyakit entry: numeric id and nama.
 */
package id.obvotro.polres.bjn.tersenyum.models

import com.google.gson.annotations.SerializedName

data class PenyakitItem(
    @SerializedName("id")
    var id: Int,
    @SerializedName("nama")
    var nama: String
)
