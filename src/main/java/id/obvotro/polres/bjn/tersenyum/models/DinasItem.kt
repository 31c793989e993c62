/*
 * Holds one activity record that Gson reads from the keys id, kegiatan and icon; every field is
 * nullable, so an absent key stays null.
 */
package id.obvotro.polres.bjn.tersenyum.models

import com.google.gson.annotations.SerializedName

data class DinasItem(

    @SerializedName("id")
    var id: Int?,

    @SerializedName("kegiatan")
    var kegiatan: String?,

    @SerializedName("icon")
    var icon: String?
)
