/*
 * Holds app-wide constants in a companion object: notification IDs, backend endpoint URLs built
 * from one base address, a time-derived numeric ID and a map directions link.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Constant {
    companion object {
        val NOTIFICATION_ID = 126
        val NOTIFICATION_ID_BIG_IMAGE = 122
        val QIBLA = "https://qibla.example/qibla/"
        // The setting tersenyum.api (a JVM system property) points the app at another backend.
        var BASE_API = System.getProperty("tersenyum.api") ?: "https://backend.example/api"

        /**
         * Each endpoint string is built once, when the companion initialises, so assigning
         * BASE_API later leaves these URLs pointing at the old base.
         */
        var DARURAT = "$BASE_API/darurat"
        var USER_TOKEN = "$BASE_API/user/auth"
        var USER_INFO = "$BASE_API/user"
        val USER_FCM = "$USER_INFO/fcm_id"
        val UBAH_PASSWORD = "$USER_INFO/ubah_password"

        var appendNotificationMessages = true
        var KEJADIAN = "$BASE_API/kejadian"
        var KEGIATAN = "$BASE_API/kegiatan"
        var EMAIL = "$BASE_API/email"
        var TIGAPILAR = "$BASE_API/tigapilar"
        var NEWS = "$BASE_API/news"
        val SISPAMMAKO = "$BASE_API/sispammako"
        val BHABIN = "$BASE_API/bhabin"
        val DESA = "$BHABIN/desa"
        val INFORMASI = "$BASE_API/informasi"
        val TPS = "$BASE_API/tps"
        val BUKU_SAKU = "$BASE_API/buku-saku"
        val PRAY = "$BASE_API/pray/today"

        /**
         * Formats the current time as day, hour, minute, second, so the 31st at 23:59:59 gives
         * 31235959, which fits in an Int; calls within one second return the same value, and
         * values repeat each month.
         */
        fun getUniqId(): Int {
            val date = Date()
            val df: DateFormat = SimpleDateFormat("ddHHmmss", Locale.getDefault())
            return Integer.parseInt(df.format(date))
        }

        fun directions(lat: Double, lng: Double): String {
            return "https://www.google.com/maps/dir/?api=1&destination=$lat,$lng"
        }
    }
}
