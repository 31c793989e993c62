package id.obvotro.polres.bjn.tersenyum.register

/**
 * Data class representing a medical history record
 */
data class RiwayatSakit(
    val diagnosis: String,
    val mrs: String? = null,
    val kontrolRutin: String? = null,
    val cuti_kurang: String? = null,
    val cuti_lebih: String? = null,
    val dinas_kurang: Boolean = false,
    val dinas_lebih: Boolean = false,
    val terakhir_home_visit: String? = null,
    val tgl_update: String? = null
)
