/*
 * Checks that pushes received through OneSignal are posted as notifications on
 * NotificationHelper's channel and open SplashActivity when tapped, and that the PrefManager flags
 * notifGetar (vibration) and notif (showing at all) are obeyed.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import android.app.Notification
import android.app.NotificationManager
import com.onesignal.OneSignal
import id.obvotro.polres.bjn.tersenyum.splash.SplashActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        OneSignal.setSubscription(true) // as the main screen leaves it
    }

    private fun push(title: String) =
        assertTrue(OneSignal.handleNotificationReceived(JSONObject().put("title", title).put("body", "Apel pukul 07.00")))

    private fun shown() = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun pushIsShownAndOpensTheApp() {
        push("Apel pagi")
        val n = shadowOf(manager).allNotifications.single()
        assertEquals("Apel pagi", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Apel pukul 07.00", n.extras.getString(Notification.EXTRA_TEXT))
        // With no vibration flag set, the channel vibrates.
        assertTrue(manager.getNotificationChannel(NotificationHelper.NOTIFICATION_CHANNEL_ID).shouldVibrate())
        assertEquals(SplashActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun vibrateAndOffAreFollowed() {
        PrefManager.with(app).notifGetar = false
        push("Senyap")
        assertFalse(manager.getNotificationChannel(NotificationHelper.NOTIFICATION_CHANNEL_ID).shouldVibrate())

        PrefManager.with(app).notif = false
        push("Tidak tampil")
        // The push sent while notif is off is handled but never posted, so only "Senyap" appears.
        assertEquals(listOf("Senyap"), shown())
    }
}
