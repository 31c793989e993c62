/*
 * Extends JumbleService with two additions. It registers the talk receiver and a status observer
 * in onCreate and removes both in onDestroy, where it also cancels the notification. Connection
 * and talk-state events reach the observer, which updates talking and calls updateNotification.
 * suppressNotifications and talking are the state updateNotification reads. Every change to them
 * calls it, so the notification always reflects the latest values. Clients bound in the same
 * process get the service itself through MumbleBinder.
 */
package id.obvotro.polres.bjn.tersenyum.mumble

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.morlunk.jumble.JumbleService
import com.morlunk.jumble.model.IUser
import com.morlunk.jumble.model.TalkState
import com.morlunk.jumble.util.JumbleException
import com.morlunk.jumble.util.JumbleObserver
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.mumble.ipc.TalkBroadcastReceiver

/**
 * The voice service: Jumble's service plus talk broadcasts (headset button, HT screen) and a status notification
 * (connected channel and who is talking), shown while connected unless the HT screen suppresses it.
 */
class MumbleService : JumbleService(), IMumbleService {
    companion object {
        const val RECONNECT_DELAY = 10000
        private const val CHANNEL_ID = "ht_gateway"
        /**
         * The one ID used for posting and cancelling, so each update replaces the previous status
         * notification.
         */
        private const val STATUS_NOTIFICATION_ID = 7001
    }

    inner class MumbleBinder : Binder() {
        /**
         * Returns the outer instance, so a bound client calls the service directly rather than
         * through IPC.
         */
        val service: MumbleService get() = this@MumbleService
    }

    /**
     * Holds this service so broadcasts can call setTalkingState; registered in onCreate and
     * unregistered in onDestroy.
     */
    private val talkReceiver = TalkBroadcastReceiver(this)
    private var suppressNotifications = false
    /**
     * Name from the latest non-passive talk update. It is cleared by a passive update, by
     * disconnection and by clearChatNotifications.
     */
    private var talking: String? = null

    private val statusObserver = object : JumbleObserver() {
        override fun onConnected() = updateNotification()
        override fun onDisconnected(e: JumbleException?) { talking = null; updateNotification() }
        override fun onUserTalkStateUpdated(user: IUser?) {
            // E.g. a TALKING update for "Budi" sets "Budi", shown as "Budi sedang berbicara"; a
            // PASSIVE update clears it and the text reverts to the server name. A null user also
            // gives null.
            talking = if (user?.talkState == TalkState.PASSIVE) null else user?.name
            updateNotification()
        }
    }

    /**
     * Looked up again on every access, not cached.
     */
    private val notificationManager get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onCreate() {
        super.onCreate()
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, so only this app can drive
        // push-to-talk.
        ContextCompat.registerReceiver(this, talkReceiver, IntentFilter(TalkBroadcastReceiver.BROADCAST_TALK),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        registerObserver(statusObserver)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterObserver(statusObserver)
        unregisterReceiver(talkReceiver)
        notificationManager.cancel(STATUS_NOTIFICATION_ID)
    }

    override fun onBind(intent: Intent?): IBinder = MumbleBinder()

    /** Push-to-talk: starts or stops transmitting in the current session; does nothing while disconnected. */
    fun setTalkingState(talking: Boolean) {
        session?.setTalkingState(talking)
    }

    override fun setSuppressNotifications(suppress: Boolean) {
        suppressNotifications = suppress
        updateNotification()
    }

    /** The talk line is the only chat this service notifies of (the voice server sends no text messages). */
    override fun clearChatNotifications() {
        talking = null
        updateNotification()
    }

    private fun updateNotification() {
        // Cancelling covers both cases. When the HT screen lifts suppression, the notification
        // only returns if the service is connected.
        if (suppressNotifications || !isConnected) {
            notificationManager.cancel(STATUS_NOTIFICATION_ID)
            return
        }
        // Channels exist only from Android O; the channel is created once with low importance, so
        // updates make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null)
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "HT Gateway", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ht_gateway)
            .setContentTitle("HT Gateway terhubung")
            .setContentText(talking?.let { "$it sedang berbicara" } ?: targetServer.name)
            .setOngoing(true)
            .build()
        // Reposting under the same ID updates the ongoing notification in place.
        notificationManager.notify(STATUS_NOTIFICATION_ID, notification)
    }
}
