/*
 * Every property reads the private SharedPreferences file on each access, giving a fixed default
 * until a value is stored. Only the certificate has a setter here. getInstance builds a new
 * wrapper each call, but all wrappers read the same stored file.
 */
package id.obvotro.polres.bjn.tersenyum.mumble

import android.content.Context
import android.util.Base64

/** Voice (HT) settings, kept in their own SharedPreferences; each has a default until it is stored. */
class MumbleSettings private constructor(context: Context) {
    companion object {
        private const val INPUT_METHOD_PTT = 1
        private const val PREFS = "mumble_settings"
        private const val KEY_CERTIFICATE = "default_certificate"

        /**
         * The application context is used so a wrapper never holds on to an activity.
         */
        fun getInstance(context: Context) = MumbleSettings(context.applicationContext)
    }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Defaults to INPUT_METHOD_PTT (1) until "input_method" is stored.
     */
    val jumbleInputMethod get() = prefs.getInt("input_method", INPUT_METHOD_PTT)
    val isHeandsetMode get() = prefs.getBoolean("headset_mode", false)
    val detectionThreshold get() = prefs.getFloat("detection_threshold", 0.5f)
    val amplitudeBoostMultiplier get() = prefs.getFloat("amplitude_boost", 1f)
    val isAutoReconnectEnabled get() = prefs.getBoolean("auto_reconnect", true)
    val isOpusDisabled get() = prefs.getBoolean("disable_opus", false)
    /**
     * Default input is 48000 Hz.
     */
    val inputSampleRate get() = prefs.getInt("input_sample_rate", 48000)
    val inputQuality get() = prefs.getInt("input_quality", 40000)
    val isTcpForced get() = prefs.getBoolean("force_tcp", false)
    val isTorEnabled get() = prefs.getBoolean("use_tor", false)
    val framesPerPacket get() = prefs.getInt("frames_per_packet", 2)
    val isPreprocessorEnabled get() = prefs.getBoolean("preprocessor", true)
    val shoudStayAwake get() = prefs.getBoolean("stay_awake", false)

    /** The client certificate (PKCS#12 bytes) made at the first start, or null before that. */
    val defaultCertificate: ByteArray?
        get() = prefs.getString(KEY_CERTIFICATE, null)?.let { Base64.decode(it, Base64.NO_WRAP) }
    /**
     * True as soon as any certificate string is stored, without decoding it.
     */
    val isUsingCertificate get() = prefs.contains(KEY_CERTIFICATE)

    fun setDefaultCertificate(certificate: ByteArray) {
        prefs.edit().putString(KEY_CERTIFICATE, Base64.encodeToString(certificate, Base64.NO_WRAP)).apply()
    }
}
