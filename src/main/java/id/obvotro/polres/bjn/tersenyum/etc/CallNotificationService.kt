/*
 * Runs as a foreground service that shows an incoming video-call notification from a Bundle passed
 * under DATA, loops the default ringtone and gives up after a timeout. onStartCommand builds
 * answer and reject broadcasts to CallNotificationActionReceiver and a full-screen PendingIntent
 * for VideoCallActivity. It creates the channel on Android O and later if needed, starts in the
 * foreground, then calls play and schedules the stop on mHandler. mPlayer and mRunnable are shared
 * by onStartCommand, play and onDestroy; onDestroy cancels the pending stop and releases the
 * player.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Vibrator
import android.provider.Settings
import androidx.core.app.NotificationCompat
import android.content.Intent
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.vcwebview.VCWebviewActivity as VideoCallActivity
import org.json.JSONException

class CallNotificationService: Service() {
    /**
     * Created fresh by each play call and released either there or in onDestroy.
     */
    private var mPlayer: MediaPlayer? = null
    private var mVibrator: Vibrator? = null
    private val CHANNEL_ID =  "vcal_jogo_personel"

    private val CHANNEL_NAME =  "VCAL JOGO PERSONEL"
    private var mRunnable: Runnable? = null
    /**
     * The service is created on the main thread, so this Handler posts the timeout to the main
     * looper, where stopSelf is then called.
     */
    private val mHandler = Handler()

    override fun onBind(intent: Intent?): IBinder? {
       return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var bundle: Bundle? = null
        if(intent != null) {
            // Stays null for a null intent, as on a sticky restart, or when the DATA extra is
            // absent.
            if (intent.hasExtra(DATA)) bundle = intent.getBundleExtra(DATA)
        }
        try {
            val R_activityPendingIntent: PendingIntent
            val R_cancelCallPendingIntent: PendingIntent?
            val R_receiveCallPendingIntent: PendingIntent?

            val broadcastIntentReceive = Intent(applicationContext, CallNotificationActionReceiver::class.java)
            broadcastIntentReceive.putExtra(DATA, bundle)
            broadcastIntentReceive.putExtra(CALL_RESPONSE_ACTION_KEY, CALL_RECEIVE_ACTION)
            broadcastIntentReceive.setAction("RECEIVE_CALL")

            val broadcastIntentReject = Intent(applicationContext, CallNotificationActionReceiver::class.java)
            broadcastIntentReject.putExtra(DATA, bundle)
            broadcastIntentReject.putExtra(CALL_RESPONSE_ACTION_KEY, CALL_REJECT_ACTION)
            broadcastIntentReject.setAction("REJECT_CALL")

            val activityIntent = Intent(applicationContext, VideoCallActivity::class.java)
            activityIntent.putExtra(DATA, bundle)

            // Distinct request codes 1200 to 1202 keep the three PendingIntents apart.
            // FLAG_UPDATE_CURRENT puts the newest call's Bundle into an existing one.
            R_receiveCallPendingIntent = PendingIntent.getBroadcast(applicationContext, 1200, broadcastIntentReceive, PendingIntent.FLAG_UPDATE_CURRENT)
            R_cancelCallPendingIntent = PendingIntent.getBroadcast(applicationContext, 1201, broadcastIntentReject, PendingIntent.FLAG_UPDATE_CURRENT)
            R_activityPendingIntent = PendingIntent.getActivity(applicationContext, 1202, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mNotificationManager = applicationContext.
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                    val chan1 = NotificationChannel(CHANNEL_ID,
                        CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
                    chan1.setDescription("Panggilan Video Masuk")
                    chan1.enableVibration(true)
                    chan1.setLightColor(Color.GREEN)
                    chan1.vibrationPattern = longArrayOf(100, 200)
                    mNotificationManager.createNotificationChannel(chan1)
                }
            }

            // Without call data there is no call to show: the service stops and does not ring
            val inNotificationBuilder = if (bundle != null) {
                NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker("Hearty365")
                    .setContentTitle(bundle.getString("from"))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .addAction(R.drawable.ic_action_audio, "JAWAB", R_receiveCallPendingIntent)
                    .addAction(R.drawable.ic_action_audio_muted, "TOLAK", R_cancelCallPendingIntent)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentText("Panggilan video masuk")
                    .setAutoCancel(true)

                    .setOngoing(true)
                    .setFullScreenIntent(R_activityPendingIntent, true)

            } else {
                stopSelf()
                return START_NOT_STICKY
            }
            // Notification id 120: a later start with a new Bundle replaces the shown notification
            // instead of adding one.
            startForeground(120, inNotificationBuilder.build())

        } catch (e: JSONException){
            e.printStackTrace()
        }
        // Each start releases the previous MediaPlayer and creates a new one.
        play()

        // Stop ringing after 40 seconds if the call is not handled
        if (mRunnable != null) mHandler.removeCallbacks(mRunnable!!)
        // On timeout the service removes its foreground notification and stops itself. Since
        // nothing binds to it, stopSelf ends in onDestroy, which stops and releases the player.
        mRunnable = Runnable {
            stopSelf()
            stopForeground(true)
        }
        // 40000 ms = 40 s. A new start removes the previous call's timeout, so only the latest
        // one is pending, and onDestroy removes it.
        mHandler.postDelayed(mRunnable!!, 40000)

        // After the system kills it, a sticky restart delivers a null intent, which reaches the
        // no-bundle branch and stops the service.
        return START_STICKY
    }

    /**
     * Cancelling the pending runnable first keeps a stale timeout from calling stopSelf on a later
     * instance's handler queue.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mRunnable != null)
            mHandler.removeCallbacks(mRunnable!!)
        if (mPlayer != null){
            if (mPlayer!!.isPlaying){
                mPlayer!!.stop()
            }
            mPlayer!!.release()
        }
    }

    fun play() {
        try {
            val uri = Settings.System.DEFAULT_RINGTONE_URI
            // The safe call skips release when no player exists yet, so the first start just
            // creates one.
            mPlayer?.release()
            mPlayer = MediaPlayer()
            mPlayer?.setDataSource(this, uri)
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // With ring volume 0 (silent or vibrate mode), the player gets its data source but is
            // never prepared or started, so the call shows without sound.
            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                // setAudioAttributes exists only from API 21; older versions select the ring
                // stream instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mPlayer?.setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .build())
                } else {
                    mPlayer?.setAudioStreamType(AudioManager.STREAM_RING)
                }
                // Rings until onDestroy or the next start releases it.
                mPlayer?.isLooping = true
                // prepare runs synchronously on the main thread before start. A URI that cannot be
                // read throws here and lands in the catch below.
                mPlayer?.prepare()
                mPlayer?.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * These are the extra keys and the response values; the receive and reject broadcasts carry
     * CALL_RECEIVE_ACTION or CALL_REJECT_ACTION under CALL_RESPONSE_ACTION_KEY.
     */
    companion object{
        val CALL_RESPONSE_ACTION_KEY = "call_response_action"
        val DATA = "data"
        val SOCKET_ID = "socket_id"
        val FROM = "from"
        val ACTION = "action"
        val CALL_RECEIVE_ACTION = "receive"
        val CALL_REJECT_ACTION = "reject"
        val CALL_INCOMING_ACTION = "incoming"
    }
}
