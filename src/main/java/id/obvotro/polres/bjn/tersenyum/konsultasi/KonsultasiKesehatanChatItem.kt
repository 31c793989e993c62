/*
 * Chat message that Gson fills from the JSON keys in the annotations. Every field is nullable; the
 * adapter shows a null createdAt as still sending and compares idSender with the logged-in user's
 * id.
 */
package id.obvotro.polres.bjn.tersenyum.konsultasi

import com.google.gson.annotations.SerializedName

import id.obvotro.polres.bjn.tersenyum.models.UserInfo

data class KonsultasiKesehatanChatItem(
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("foto") val foto: String?,
    @SerializedName("id") val id: Int?,
    @SerializedName("id_konsultasi") val idKonsultasi: Int?,
    @SerializedName("id_sender") val idSender: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("sender") val sender: UserInfo?
)
