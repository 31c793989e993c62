/*
 * Describes an announcement with an attached file, as Gson maps it from JSON, plus a nested type
 * for a structured date.
 */
package id.obvotro.polres.bjn.tersenyum.models

import com.google.gson.annotations.SerializedName

data class InformasiPdfItem(

	@SerializedName("id")
	val id: Int,

	@SerializedName("pengumuman")
	val informasi: String,

	@SerializedName("aktif")
	val aktif: Int,

	@SerializedName("file")
	val file: String,

	@SerializedName("created_at")
	val createdAt: String
){
	/**
	 * Models a date object with the keys date, timezone and timezone_type.
	 */
	data class CreatedAt(

		@SerializedName("date")
		var date: String,

		@SerializedName("timezone")
		var timezone: String,

		@SerializedName("timezone_type")
		var timezoneType: Int
	)
}
