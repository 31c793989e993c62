package id.obvotro.polres.bjn.tersenyum.etc

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.onesignal.OSNotification
import com.onesignal.OneSignal
import id.obvotro.polres.bjn.tersenyum.R

/**
 * Handles the pushes OneSignal hands the app. A push whose data has action "incoming" is a video
 * call: it starts CallNotificationService with the caller's data (from, from_user, to_user,
 * id_user) as the DATA bundle. Any other push is shown through NotificationHelper while
 * notifications are on, opening the app when tapped.
 */
class PushNotificationHandler(private val context: Context) : OneSignal.NotificationReceivedHandler {

    override fun notificationReceived(notification: OSNotification) {
        val data = notification.payload.additionalData
        if (data?.optString(CallNotificationService.ACTION) == CallNotificationService.CALL_INCOMING_ACTION) {
            val bundle = Bundle().apply {
                putString(CallNotificationService.FROM, data.optString(CallNotificationService.FROM))
                putString("from_user", data.optString("from_user"))
                putString("to_user", data.optString("to_user"))
                putInt("id_user", data.optInt("id_user"))
            }
            ContextCompat.startForegroundService(context,
                Intent(context, CallNotificationService::class.java).putExtra(CallNotificationService.DATA, bundle))
        } else if (PrefManager.with(context).notif) {
            val open = PendingIntent.getActivity(context, 0, context.packageManager.getLaunchIntentForPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            NotificationHelper(context).createNotification(notification.payload.title ?: context.getString(R.string.app_name),
                notification.payload.body ?: "", open, (System.currentTimeMillis() % Int.MAX_VALUE).toInt())
        }
    }
}
