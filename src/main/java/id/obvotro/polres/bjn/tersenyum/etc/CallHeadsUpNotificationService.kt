/*
 * Runs as a foreground service that turns an incoming video-call Bundle, passed under the DATA
 * extra, into a high-priority call notification. onStartCommand builds two broadcasts to
 * HeadsUpNotificationActionReceiver and one activity intent for VideoCallActivity, all carrying
 * the same Bundle. It wraps them in PendingIntents, creates the channel on Android O and later if
 * it is missing, and calls startForeground. With no Bundle, or on any exception, the service stops
 * itself and asks not to be restarted. showNotif and createChannel build a ringtone channel and
 * notification separately from that path.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.vcwebview.VCWebviewActivity as VideoCallActivity

class CallHeadsUpNotificationService: Service() {
    /**
     * The channel is created only when no channel with this id exists, so the settings below apply
     * only at first creation and an existing channel keeps its old ones.
     */
    private val CHANNEL_ID =  "vcal_sdm_polda_jatim"

    private val CHANNEL_NAME =  "VCAL SDM POLDA JATIM"


    override fun onBind(intent: Intent?): IBinder? {
       return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stays null when the intent is null, as on a sticky restart by the system, or when it has
        // no DATA extra.
        var bundle: Bundle? = null
        if(intent != null) {
            if (intent.hasExtra(DATA)) bundle = intent.getBundleExtra(DATA)
        }
        try {
            val R_activityPendingIntent: PendingIntent
            val R_cancelCallPendingIntent: PendingIntent?
            val R_receiveCallPendingIntent: PendingIntent?

            val broadcastIntentReceive = Intent(applicationContext, HeadsUpNotificationActionReceiver::class.java)
            // The receiver gets the same call Bundle, and CALL_RESPONSE_ACTION_KEY tells it
            // whether JAWAB (receive) or TOLAK (reject) was pressed.
            broadcastIntentReceive.putExtra(DATA, bundle)
            broadcastIntentReceive.putExtra(CALL_RESPONSE_ACTION_KEY, CALL_RECEIVE_ACTION)
            broadcastIntentReceive.setAction("RECEIVE_CALL")

            val broadcastIntentReject = Intent(applicationContext, HeadsUpNotificationActionReceiver::class.java)
            broadcastIntentReject.putExtra(DATA, bundle)
            broadcastIntentReject.putExtra(CALL_RESPONSE_ACTION_KEY, CALL_REJECT_ACTION)
            broadcastIntentReject.setAction("REJECT_CALL")

            val activityIntent = Intent(applicationContext, VideoCallActivity::class.java)
            activityIntent.putExtra(DATA, bundle)

            // Request codes 1200, 1201 and 1202 keep the three PendingIntents apart.
            // FLAG_UPDATE_CURRENT puts the newest call's Bundle into an existing one instead of
            // keeping the old extras.
            R_receiveCallPendingIntent = PendingIntent.getBroadcast(applicationContext, 1200, broadcastIntentReceive, PendingIntent.FLAG_UPDATE_CURRENT)
            R_cancelCallPendingIntent = PendingIntent.getBroadcast(applicationContext, 1201, broadcastIntentReject, PendingIntent.FLAG_UPDATE_CURRENT)
            R_activityPendingIntent = PendingIntent.getActivity(applicationContext, 1202, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            // Notification channels exist only from API 26. Below that, the builder's own priority
            // and defaults decide how the notification alerts.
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

            // Without call data there is no call to show: the service stops
            val inNotificationBuilder = if (bundle != null) {
                // The title is the Bundle's from string. The full-screen intent with high priority
                // and the call category lets the system open VideoCallActivity directly, for
                // example over a locked screen, instead of only showing a heads-up.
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
            // Id 120 identifies the notification, so a later start with a new Bundle replaces the
            // shown call rather than adding a second one.
            startForeground(120, inNotificationBuilder.build())

        } catch (e: Exception){
            // A failure is logged and the service stops, not to be restarted without a notification.
            e.printStackTrace()
            stopSelf()
            return START_NOT_STICKY
        }

        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // start gets a null intent, so it takes the no-bundle branch and stops.
        return START_STICKY
    }

    /**
     * Builds a call notification on its own bojonegorosehat channel with the default ringtone as
     * its sound. The given PendingIntent is used as the tap action, not as a full-screen intent.
     * On O and later the channel's sound and vibration take effect; on older versions setSound and
     * setVibrate on the builder do.
     */
    private fun showNotif(from:String, pendingIntent: PendingIntent,
                          receiveCallPendingIntent: PendingIntent?,
                          cancelCallPendingIntent: PendingIntent?): Notification {
        val manager = applicationContext.
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // The ringtone URI and the ringtone usage attributes are handed to the channel together,
        // because a channel's sound can only be set before the channel is created.
        val soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val att =  AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel("bojonegorosehat") == null) {
                val chan1 = NotificationChannel("bojonegorosehat", "BjnSehat", NotificationManager.IMPORTANCE_HIGH)
                chan1.setDescription("notifikasibojonegorosehat")
                chan1.enableVibration(true)
                chan1.setSound(soundUri, att)
                chan1.setLightColor(Color.GREEN)
                chan1.vibrationPattern = longArrayOf(100, 200)
                manager.createNotificationChannel(chan1)
            }
        }

        val builder = NotificationCompat.Builder(applicationContext, "bojonegorosehat")
            .setContentTitle(from)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentText("Panggilan video masuk")
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setTicker("Hearty365")
            .setSound(soundUri)
            .setVibrate(longArrayOf(100))
            .setContentIntent(pendingIntent)


        builder.addAction(R.drawable.ic_action_audio, "JAWAB", receiveCallPendingIntent)
        builder.addAction(R.drawable.ic_action_audio_muted, "TOLAK", cancelCallPendingIntent)

        return builder.build()
    }

    /**
     * Creates the CHANNEL_ID channel without checking for it first. Creating it again with an
     * existing id does not change its importance or vibration, only the name and description.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = applicationContext.
            getSystemService(NotificationManager::class.java)
            val chan1 = NotificationChannel(CHANNEL_ID,
                CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            chan1.setDescription("Panggilan video masuk")
            chan1.enableVibration(true)
            chan1.setLightColor(Color.GREEN)
            chan1.vibrationPattern = longArrayOf(100, 200)
            mNotificationManager.createNotificationChannel(chan1)
        }
    }

    /**
     * These are the extra keys and values put into the intents; CALL_RECEIVE_ACTION and
     * CALL_REJECT_ACTION are the two values sent under CALL_RESPONSE_ACTION_KEY.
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
