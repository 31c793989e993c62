/*
 * Holds a record parsed from JSON by Gson: two ids, a name, a nested Kabupaten and a list of
 * Kelurahan, each with a nested Jenis. The SerializedName keys bind properties to JSON keys, so
 * renaming a property leaves parsing unchanged.
 */
package id.obvotro.polres.bjn.tersenyum.models

import com.google.gson.annotations.SerializedName

data class Wilayah(
    @SerializedName("id_kab")
    var idKab: String?,

    @SerializedName("id_kec")
    var idKec: String?,

    @SerializedName("kabupaten")
    var kabupaten: Kabupaten?,

    @SerializedName("kelurahan")
    var kelurahan: List<Kelurahan>?,

    @SerializedName("nama")
    var nama: String?
) {
    /**
     * idKab is an Int here but a String in Wilayah, so the same JSON key parses to different
     * types.
     */
    data class Kabupaten(
        @SerializedName("id_kab")
        var idKab: Int?,

        @SerializedName("id_prov")
        var idProv: String?,

        @SerializedName("nama")
        var nama: String?
    )

    /**
     * An absent or null kelurahan array leaves the list null, not empty.
     */
    data class Kelurahan(
        @SerializedName("id_kec")
        var idKec: String?,

        @SerializedName("id_kel")
        var idKel: String?,

        @SerializedName("jenis")
        var jenis: Jenis?,

        @SerializedName("nama")
        var nama: String?
    ) {
        data class Jenis(
            @SerializedName("id_jenis")
            var idJenis: Int?,

            @SerializedName("nama")
            var nama: String?
        )
    }
}
