/*
 * Robolectric tests of incoming video calls. A OneSignal push with data action "incoming" must
 * start CallNotificationService; the test then runs that service's lifecycle itself through a
 * ServiceController. The service posts a notification with JAWAB and TOLAK actions, rings, and
 * stops itself after 40 seconds of looper time. Answering opens VCWebviewActivity with the call
 * data; rejecting is reported to the caller through the backend. A second call reuses the running
 * service's controller with start id 2, as Android delivers a second start to a live service.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.onesignal.OneSignal
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.api
import id.obvotro.polres.bjn.tersenyum.newAccount
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.vcwebview.VCWebviewActivity
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        Backend.start()
        OneSignal.setSubscription(true)
    }

    /** A call push arrives; the service it starts (or the one still [ringing]) runs as Android runs it. */
    private fun incomingCall(idUser: Int, ringing: ServiceController<CallNotificationService>? = null): ServiceController<CallNotificationService> {
        assertTrue(OneSignal.handleNotificationReceived(JSONObject().put("data", JSONObject().put("action", "incoming")
            .put("from", "Kapolres").put("from_user", "u-kapolres").put("to_user", "u-anggota").put("id_user", idUser))))
        // The service is only recorded as started, so it is built and driven below.
        val started = shadowOf(app).nextStartedService
        assertEquals(CallNotificationService::class.java.name, started.component!!.className)
        // With a controller that is still ringing, the new intent goes to the same instance as
        // start 2; otherwise a fresh service is created and gets start 1.
        return ringing?.withIntent(started)?.startCommand(0, 2)
            ?: Robolectric.buildService(CallNotificationService::class.java, started).create().startCommand(0, 1)
    }

    private fun tap(action: String) {
        val n = shadowOf(manager).allNotifications.single()
        // single fails unless exactly one notification holds exactly one action with this title.
        val intent: PendingIntent = n.actions.single { it.title == action }.actionIntent
        intent.send()
        waitFor { true }
    }

    /**
     * nextStoppedService takes the next recorded stop off the queue, so each call checks one stop.
     */
    private fun stopped() = shadowOf(app).nextStoppedService?.component?.className == CallNotificationService::class.java.name

    @Test
    fun answerOpensTheCallPage() {
        incomingCall(5)
        val n = shadowOf(manager).allNotifications.single()
        assertEquals("Kapolres", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("JAWAB", "TOLAK"), n.actions.map { it.title.toString() })

        tap("JAWAB")
        assertTrue(stopped())
        val page = shadowOf(app).nextStartedActivity
        // The answer action reaches the page in the bundle stored under DATA, with ACTION set to
        // "accept".
        assertEquals("accept", page.getBundleExtra(CallNotificationService.DATA)!!.getString(CallNotificationService.ACTION))
        val web = Robolectric.buildActivity(VCWebviewActivity::class.java, page).setup().get().findViewById<WebView>(R.id.webView)
        assertEquals("file:///android_asset/videocall/index.html", shadowOf(web).lastLoadedUrl)
        // The page-finished callback is invoked by hand, and the client then loads setUserData
        // with the caller's name, the from_user and to_user ids, and true.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals("javascript:setUserData(\"Kapolres\", \"u-kapolres\", \"u-anggota\", true)", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun rejectIsReportedToTheCaller() {
        // The caller is a second account with its own token. Its user id goes into the push as
        // id_user, so the reject is filed against that user.
        val callerToken = api("POST", "user/auth", mapOf("username" to newAccount(), "password" to "rahasia", "grant_type" to "password"))
            .getString("access_token")
        val caller = api("GET", "user", token = callerToken).getJSONObject("data").getInt("id")
        val me = signIn()
        incomingCall(caller)
        tap("TOLAK")
        assertTrue(stopped())
        waitFor { api("GET", "personil/reject-call", token = callerToken).getJSONArray("data").length() == 1 }
        // The reject record names the signed-in user as id_penolak.
        assertEquals(me.id, api("GET", "personil/reject-call", token = callerToken).getJSONArray("data").getJSONObject(0).getInt("id_penolak"))
    }

    @Test
    fun ringingEndsAfter40Seconds() {
        val call = incomingCall(5)
        // Still running at 39 s and stopped by 40 s, so ringing ends at 40 s of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39))
        assertFalse(shadowOf(call.get()).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(call.get()).isStoppedBySelf)
    }

    @Test
    fun secondCallEndsTheFirstRingtoneAndRingsItsOwn40Seconds() {
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // The default ringtone is given a 3000 ms media entry so ShadowMediaPlayer can prepare it.
        // The ring stream is set to a nonzero volume.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(3000, 0))
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val call = incomingCall(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        // The second call on the same service ends the first player and starts a new one.
        incomingCall(6, call)
        assertEquals(ShadowMediaPlayer.State.END, players.first().state)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        // Counted from the second call, 39 s is 69 s after the first, so the 40 s limit restarts
        // with each call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39))
        assertFalse(shadowOf(call.get()).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(call.get()).isStoppedBySelf)
    }

    /** No call data, also the sticky restart's null intent: nothing to show, so the service stops. */
    @Test
    fun startWithoutCallDataStops() {
        val call = Robolectric.buildService(CallNotificationService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(call.get()).isStoppedBySelf)
        val headsUp = Robolectric.buildService(CallHeadsUpNotificationService::class.java).create().get()
        // onStartCommand is called with a null intent directly, since the controller is not used
        // here to deliver a null intent.
        headsUp.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(headsUp).isStoppedBySelf)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
