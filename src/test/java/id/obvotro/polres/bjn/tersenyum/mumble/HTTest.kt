/*
 * Tests the push-to-talk radio screen HTActivity against a real MumbleService, created by
 * Robolectric and bound through the shadow application, so the screen reaches the service the way
 * it would on a device. The flow: open the screen, wait for the channel list to enable the toggle,
 * switch it on, then hand the started connect intent to the service with `deliverStart`. After
 * that, `channelOf` inspects the session's channels. Talking shows up as the userSs text, driven
 * here by touches on btnPtt, touches through the window and media-button broadcasts.
 */
package id.obvotro.polres.bjn.tersenyum.mumble

import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import com.morlunk.jumble.JumbleService
import com.morlunk.jumble.model.Server
import com.morlunk.jumble.net.JumbleCertificateGenerator
import com.morlunk.jumble.util.JumbleObserver
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.main.MainActivity
import id.obvotro.polres.bjn.tersenyum.models.ChannelsItams
import id.obvotro.polres.bjn.tersenyum.settle
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.angmarch.views.NiceSpinner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class HTTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created in `setUp`; tests reach the live service and its session through it.
     */
    private lateinit var service: ServiceController<MumbleService>

    @Before
    fun setUp() {
        Backend.start()
        // The voice server host the service is pointed at; `connectJoinTalkAndDisconnect` expects
        // it back as the host of the Server extra.
        System.setProperty("tersenyum.mumble", "127.0.0.1")
        grantAllPermissions()
        // The voice service as Android runs it: once started, the HT screen's binding reaches it.
        service = Robolectric.buildService(MumbleService::class.java).create()
        // Any bind to MumbleService in the app now receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MumbleService::class.java), service.get().onBind(null))
    }

    private fun open() = Robolectric.buildActivity(HTActivity::class.java).setup().get()

    /** Hands the connect intent the screen started to the service, as Android does (binding is recorded as a start too). */
    private fun deliverStart(): Intent {
        var started: Intent? = null
        waitFor { started = shadowOf(app).nextStartedService; started?.action == JumbleService.ACTION_CONNECT }
        // Runs the service's start command with the captured intent, using flags 0 and start id 1.
        service.withIntent(started).startCommand(0, 1)
        waitFor { true }
        return started!!
    }

    /** Signs in, opens the screen and switches the radio on. */
    private fun connected(): HTActivity {
        signIn("85010001", "rahasia1")
        val a = open()
        waitFor { a.findViewById<ToggleButton>(R.id.toggleOnOff).isEnabled }
        a.findViewById<ToggleButton>(R.id.toggleOnOff).performClick()
        deliverStart()
        return a
    }

    /**
     * Sends one touch at (10, 10) in the button's own coordinates, straight to the button.
     */
    private fun touch(a: HTActivity, action: Int) = a.findViewById<View>(R.id.btnPtt)
        .dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, 10f, 0))

    private fun talking(a: HTActivity) = a.findViewById<TextView>(R.id.userSs).text.toString()

    /**
     * Returns the first of the given channel ids whose users include one named `nrp`, or null if
     * none does. A channel the session does not know counts as not containing the user.
     */
    private fun channelOf(nrp: String, ids: IntArray = intArrayOf(1, 2, 3)) = ids.firstOrNull { id -> service.get().session!!.getChannel(id)?.users?.any { it.name == nrp } == true }

    @Test
    fun connectJoinTalkAndDisconnect() {
        signIn("85010001", "rahasia1")
        val a = open()
        val toggle = a.findViewById<ToggleButton>(R.id.toggleOnOff)
        val spinner = a.findViewById<NiceSpinner>(R.id.spinnerRoom)
        waitFor { toggle.isEnabled }
        // The channel list fetched from the server is kept in PrefManager. The spinner starts on
        // its first entry and stays disabled until connected.
        assertEquals(listOf("Polres", "Lalu Lintas", "Samapta"), PrefManager.with(app).listChannels.map { it.name })
        assertEquals("Polres", spinner.text.toString())
        assertFalse(spinner.isEnabled)

        toggle.performClick()
        // The connect intent carries the target host and the user's NRP as username.
        val server = deliverStart().getParcelableExtra<Server>("server")!!
        assertEquals("127.0.0.1", server.host)
        assertEquals("85010001", server.username)
        waitFor { spinner.isEnabled }
        assertTrue(toggle.isChecked)
        assertEquals(1, channelOf("85010001"))

        spinner.performClick()
        val list = shadowOf(app).latestListPopupWindow.listView!!
        // Picking the second entry moves the user into channel 2.
        list.performItemClick(list.getChildAt(1), 1, 1)
        assertEquals(2, channelOf("85010001"))

        touch(a, MotionEvent.ACTION_DOWN)
        waitFor { talking(a) == "Anda sedang berbicara" }
        // While talking, the loading view is visible; after release it is gone.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.material_loading).visibility)
        touch(a, MotionEvent.ACTION_UP)
        waitFor { talking(a) == "" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.material_loading).visibility)

        toggle.performClick()
        waitFor { !spinner.isEnabled }
        assertEquals(JumbleService.ConnectionState.DISCONNECTED, service.get().connectionState)
        // Switching off disconnects the session and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun talkStopsOnReleaseOrCancelThroughTheWindow() {
        val a = connected()
        val button = a.findViewById<View>(R.id.btnPtt)
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        // Touches go to the window's decor view at the button's centre, so they reach the button
        // through normal dispatch.
        fun touch(action: Int) = a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
            at[0] + button.width / 2f, at[1] + button.height / 2f, 0))
        // Both a release and a cancel must end talking.
        for (end in listOf(MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL)) {
            touch(MotionEvent.ACTION_DOWN)
            waitFor { talking(a) == "Anda sedang berbicara" }
            touch(end)
            waitFor { talking(a) == "" }
        }
    }

    @Test
    fun untrustedCertificateShowsItsFingerprint() {
        val a = connected()
        // The voice server's certificate is not trusted: Jumble tells the screen's observer.
        val cert = JumbleCertificateGenerator.generateCertificate(java.io.ByteArrayOutputStream())
        (HTActivity::class.java.getDeclaredField("mObserver").apply { isAccessible = true }.get(a) as JumbleObserver)
            .onTLSHandshakeFailed(arrayOf(cert))
        // The fingerprint expected in the dialog: SHA-1 over the certificate's encoded bytes,
        // written as lower-case hex pairs joined by colons.
        val sha1 = java.security.MessageDigest.getInstance("SHA-1").digest(cert.encoded).joinToString(":") { "%02x".format(it) }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains(sha1))
    }

    @Test
    fun storedListIsUsedAndTalkNeedsAccess() {
        val nrp = signIn().pemilik!!.nrp // a new account has no ptt_ht
        // A stored list is used without waiting for a fetch, which is why the toggle is checked as
        // enabled right after opening.
        PrefManager.with(app).listChannels = listOf(ChannelsItams(7, 0, "Reskrim"))
        val a = open()
        val toggle = a.findViewById<ToggleButton>(R.id.toggleOnOff)
        assertTrue(toggle.isEnabled)
        toggle.performClick()
        deliverStart()
        assertEquals(7, channelOf(nrp, intArrayOf(7)))
        assertEquals("Reskrim", a.findViewById<NiceSpinner>(R.id.spinnerRoom).text.toString())

        touch(a, MotionEvent.ACTION_DOWN)
        waitFor { true }
        // Pressing talk without access shows a toast and leaves the talking text empty.
        assertEquals("Anda tidak memiliki aksess", ShadowToast.getTextOfLatestToast())
        assertEquals("", talking(a))
    }

    @Test
    fun toggleStaysOffWhenTheListCannotBeFetched() {
        signIn()
        // With a rejected token the list cannot be fetched, so the toggle must stay disabled and
        // nothing is stored.
        PrefManager.with(app).token = PrefManager.with(app).token!!.copy(accessToken = "kadaluarsa")
        val a = open()
        settle()
        assertFalse(a.findViewById<ToggleButton>(R.id.toggleOnOff).isEnabled)
        assertTrue(PrefManager.with(app).listChannels.isEmpty())
    }

    @Test
    fun headsetButtonTalks() {
        val a = connected()
        // Broadcasts a media-button intent carrying an ACTION_DOWN KeyEvent with the given code.
        fun press(code: Int) = app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code)))
        // The first press is expected to start talking and the next to stop it, even though the
        // two key codes differ.
        press(KeyEvent.KEYCODE_UNKNOWN)
        waitFor { talking(a) == "Anda sedang berbicara" }
        press(KeyEvent.KEYCODE_SOFT_LEFT)
        waitFor { talking(a) == "" }
    }

    @Test
    fun mainScreenMakesTheCertificateOnceAndConnectUsesIt() {
        signIn("85010001", "rahasia1")
        val settings = MumbleSettings.getInstance(app)
        // Before the main screen runs, no certificate is in use.
        assertFalse(settings.isUsingCertificate)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Setting up the main screen leads to a certificate being stored; the test allows up to
        // 20000 ms for it.
        waitFor(20000) { settings.isUsingCertificate }
        val cert = settings.defaultCertificate!!
        // The stored bytes must load as a PKCS12 keystore with an empty password and hold a
        // certificate under their first alias.
        val store = KeyStore.getInstance("PKCS12").apply { load(cert.inputStream(), CharArray(0)) }
        assertNotNull(store.getCertificate(store.aliases().nextElement()))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // A second main screen must not replace the certificate: the stored bytes stay identical.
        assertArrayEquals(cert, settings.defaultCertificate)

        val a = open()
        waitFor { a.findViewById<ToggleButton>(R.id.toggleOnOff).isEnabled }
        a.findViewById<ToggleButton>(R.id.toggleOnOff).performClick()
        // The connect intent carries the same bytes as its certificate extra.
        assertArrayEquals(cert, deliverStart().getByteArrayExtra("certificate"))
    }
}
