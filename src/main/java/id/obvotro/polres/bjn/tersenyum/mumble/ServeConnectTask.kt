/*
 * Builds a CONNECT intent for MumbleService in the background, using the given server, the stored
 * MumbleSettings and the trust store details, then starts that service with it on the main thread.
 * Use the context constructor. doInBackground and onPostExecute dereference mContext and mSettings
 * with !!, and the no-argument constructor leaves both null.
 */
package id.obvotro.polres.bjn.tersenyum.mumble

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.AsyncTask

import com.morlunk.jumble.model.Server

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.mumble.utils.MumbleTrustStore

class ServeConnectTask : AsyncTask<Server, Void, Intent> {
    private var mContext: Context? = null
    private var mSettings: MumbleSettings? = null

    constructor(context: Context) {
        mContext = context
        mSettings = MumbleSettings.getInstance(context)
    }

    constructor() {}

    /**
     * Only the first server passed to execute is used. Calling execute with no servers makes
     * params[0] throw.
     */
    override fun doInBackground(vararg params: Server): Intent {
        val server = params[0]
        val jumbleInputMethod =
            mSettings!!.jumbleInputMethod
        // Headset mode pairs the DEFAULT audio source with the voice-call stream. Otherwise the
        // microphone source is paired with the music stream.
        val audioSource =
            if (mSettings!!.isHeandsetMode) MediaRecorder.AudioSource.DEFAULT else MediaRecorder.AudioSource.MIC
        val audioStream =
            if (mSettings!!.isHeandsetMode) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC
        val intent = Intent(mContext, MumbleService::class.java)
        intent.putExtra("server", server)
        intent.putExtra(
            "client_name",
            mContext!!.getString(R.string.app_name) + " " + "0.0.2"
        )
        intent.putExtra("transmit_mode", jumbleInputMethod)
        intent.putExtra("detection_threshold", mSettings!!.detectionThreshold)
        intent.putExtra("amplitude_boost", mSettings!!.amplitudeBoostMultiplier)
        intent.putExtra("auto_reconnect", mSettings!!.isAutoReconnectEnabled)
        // The reconnect delay is the service's own constant, not a user setting.
        intent.putExtra("auto_reconnect_delay", MumbleService.RECONNECT_DELAY)
        intent.putExtra("use_opus", !mSettings!!.isOpusDisabled)
        intent.putExtra("input_frequency", mSettings!!.inputSampleRate)
        intent.putExtra("input_quality", mSettings!!.inputQuality)
        intent.putExtra("force_tcp", mSettings!!.isTcpForced)
        intent.putExtra("use_tor", mSettings!!.isTorEnabled)
        // The access token list is always sent empty.
        intent.putStringArrayListExtra("access_tokens", ArrayList<String>())
        intent.putExtra("audio_source", audioSource)
        intent.putExtra("audio_stream", audioStream)
        intent.putExtra("frames_per_packet", mSettings!!.framesPerPacket)
        intent.putExtra(
            "trust_store",
            MumbleTrustStore.getTrustStorePath(mContext!!)
        )
        intent.putExtra(
            "trust_store_password",
            MumbleTrustStore.getTrustStorePassword()
        )
        intent.putExtra(
            "trust_store_format",
            MumbleTrustStore.getTrustStoreFormat()
        )
        intent.putExtra(
            "enable_preprocessor",
            mSettings!!.isPreprocessorEnabled
        )
        // The certificate extra is added only when certificates are enabled and a default
        // certificate exists. Otherwise the key is left out of the intent.
        if (mSettings!!.isUsingCertificate) {
            val cert = mSettings!!.defaultCertificate
            if (cert != null) {
                intent.putExtra("certificate", cert)
            }
        }
        intent.action = "com.morlunk.jumble.CONNECT"
        return intent
    }

    override fun onPostExecute(result: Intent?) {
        super.onPostExecute(result)
        // Runs on the main thread after doInBackground and passes the finished intent to
        // startService.
        mContext!!.startService(result)
    }
}
