/*
 * Gson fills one health-report record from JSON, matching each field to the key in its
 * SerializedName.
 */
package id.obvotro.polres.bjn.tersenyum.kesehatan

import com.google.gson.annotations.SerializedName

/**
 * KesehatanAdapter reads foto as the image source and createdAt as "yyyy-MM-dd HH:mm:ss" text.
 */
data class KesehatanItem(
    @SerializedName("id")
    val id: Int,
    @SerializedName("foto")
    val foto: String,
    @SerializedName("id_personil")
    val idPersonil: Int,
    @SerializedName("keluhan_lain")
    val keluhanLain: String,
    @SerializedName("demam_panas")
    val demamPanas: Int,
    @SerializedName("batuk")
    val batuk: Int,
    @SerializedName("sakit_tenggorokan")
    val sakitTenggorokan: Int,
    @SerializedName("bersin")
    val bersin: Int,
    @SerializedName("diare")
    val diare: Int,
    @SerializedName("sulit_nafas")
    val sulitNafas: Int,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("lat")
    val lat: Double,
    @SerializedName("lng")
    val lng: Double,
)
