/*
 * Posts one notification per call. createNotification builds it with the given title, text and tap
 * intent, and adds the default sound unless the mute preference is set. On Android O and later it
 * also registers a high-importance channel, optionally vibrating, before notify. The builder and
 * manager fields are replaced on every call.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import id.obvotro.polres.bjn.tersenyum.R

class NotificationHelper(private val context: Context) {
    private var mBuilder: NotificationCompat.Builder? = null
    private var mNotificationManager: NotificationManager? = null
    private val prefManager: PrefManager = PrefManager.with(context)

    companion object {
        val NOTIFICATION_CHANNEL_ID = "10012"
    }

    fun createNotification(
        title: String,
        message: String,
        pendingIntent: PendingIntent,
        notificationId: Int
    ) {
        mBuilder = NotificationCompat.Builder(context,
            NOTIFICATION_CHANNEL_ID)
        mBuilder?.setSmallIcon(R.mipmap.ic_launcher)
            ?.setContentText(message)
            ?.setContentTitle(title)
            ?.setAutoCancel(true)
            ?.setContentIntent(pendingIntent)
        // On Android O and later the channel, not the builder, decides sound, so this setting only
        // matters on older versions.
        if (!prefManager.notifBisu)
            mBuilder?.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
        mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        // notification oreo compactable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Re-creating a channel with an existing ID does not change its importance, lights or
            // vibration, so a later change to notifGetar has no effect once the channel exists.
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.app_name), importance)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.MAGENTA
            if(prefManager.notifGetar) {
                notificationChannel.enableVibration(true)
                // Values are milliseconds alternating wait and vibrate, starting with a 100 ms
                // wait.
                notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400) }

            assert(mNotificationManager != null)
            mBuilder?.setChannelId(NOTIFICATION_CHANNEL_ID)
            mNotificationManager?.createNotificationChannel(notificationChannel)
        }
        assert(mNotificationManager != null)
        // Posting with an ID already shown replaces that notification.
        mNotificationManager?.notify(notificationId, mBuilder?.build())
    }
}
