/*
 * Holds one information entry that Gson reads from JSON. Only createdAt has a property name that
 * differs from its key, created_at, and all four fields accept null.
 */
package id.obvotro.polres.bjn.tersenyum.models

import com.google.gson.annotations.SerializedName

data class InformasiItem(
    @SerializedName("aktif")
    var aktif: Boolean?,

    @SerializedName("created_at")
    var createdAt: String?,

    @SerializedName("id")
    var id: Int?,

    @SerializedName("informasi")
    var informasi: String?
)
