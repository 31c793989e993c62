/*
 * Drives MainActivity with a signed-in user. It checks the header with user data and info text,
 * the menu grid and shortcuts to other screens, the dialog that demands a phone number, the GPS
 * prompt, and the panic button that needs three quick taps. Session and location state are set
 * before `main()` builds the activity, because the screen acts on them during setup. Timing checks
 * advance the main looper with `idleFor`, so the five-second lock and the tap window are measured
 * in looper time.
 */
package id.obvotro.polres.bjn.tersenyum.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.BaseApplication
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.absensi.AbsensiActivity
import id.obvotro.polres.bjn.tersenyum.bmi.BMIActivity
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.informasi.InformasiActivity
import id.obvotro.polres.bjn.tersenyum.kegiatan.list.KegiatanActivity
import id.obvotro.polres.bjn.tersenyum.kesehatan.KesehatanActivity
import id.obvotro.polres.bjn.tersenyum.konsultasi.KonsultasiKesehatanActivity
import id.obvotro.polres.bjn.tersenyum.mmc.WebViewActivity
import id.obvotro.polres.bjn.tersenyum.mumble.HTActivity
import id.obvotro.polres.bjn.tersenyum.profile.ProfileActivity
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.vcwebview.VCWebviewActivity
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * These are getters, so each use reads the current application, PrefManager and
     * LocationManager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PrefManager.with(app)
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun setUp() {
        Backend.start()
        grantAllPermissions()
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()

    /**
     * Advances the main looper's clock by `ms` milliseconds, running anything that falls due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun mainShowsUserAndInfoAndOpensEachScreen() {
        // A seeded account whose name, rank, unit and info text the assertions below expect.
        signIn("85010001", "rahasia1")
        val main = main()
        waitFor { main.findViewById<TextView>(R.id.tvNama).text.isNotEmpty() && main.findViewById<TextView>(R.id.tvInfo).text.isNotEmpty() }
        assertEquals("BRIPKA Budi Santoso", main.findViewById<TextView>(R.id.tvNama).text.toString())
        assertEquals("85010001 - Bamin Sumda", main.findViewById<TextView>(R.id.nrp).text.toString())
        val info = "Jaga kesehatan dan rutin berolahraga - Laporkan kondisi kesehatan setiap hari"
        assertEquals(info, main.findViewById<TextView>(R.id.tvInfo).text.toString())
        // The info text shown is also cached in prefs.
        assertEquals(info, prefs.info)
        // This account has a phone number, so no dialog opens, unlike the next test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The order matters: clicking grid item i must start `screens[i]`.
        val screens = listOf(KesehatanActivity::class.java, KegiatanActivity::class.java, HTActivity::class.java,
            InformasiActivity::class.java, BMIActivity::class.java, WebViewActivity::class.java, KonsultasiKesehatanActivity::class.java)
        assertEquals(screens.size, grid.adapter!!.itemCount)
        screens.forEachIndexed { i, type ->
            grid.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            // `nextStartedActivity` consumes each intent, so every click is checked against its
            // own.
            val started = shadowOf(main).nextStartedActivity
            assertEquals(type.name, started.component!!.className)
            // The web entry must start the screen with has_toolbar false and a link.
            if (type == WebViewActivity::class.java) {
                assertFalse(started.getBooleanExtra("has_toolbar", true))
                assertNotNull(started.getStringExtra("link"))
            }
        }
        main.findViewById<android.view.View>(R.id.cardStatusGiat).performClick()
        assertEquals(AbsensiActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // A long press on the panic button opens the video call screen; plain taps are handled
        // separately in later tests.
        main.findViewById<android.view.View>(R.id.btnPanik).performLongClick()
        assertEquals(VCWebviewActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.findViewById<android.view.View>(R.id.imgProfile).performClick()
        // The profile screen is started for a result, with request code 403.
        val profile = shadowOf(main).nextStartedActivityForResult
        assertEquals(ProfileActivity::class.java.name, profile.intent.component!!.className)
        assertEquals(403, profile.requestCode)
    }

    @Test
    fun emptyPhoneOpensUbahProfilWhoseChecksShowThenSaveReloadsUser() {
        val user = signIn()
        // An empty phone number on the stored user makes setup open the edit dialog.
        user.pemilik.noTelp = ""
        prefs.userInfo = user
        val main = main()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        val telp = dialog.findViewById<EditText>(R.id.noTelp)
        val alamat = dialog.findViewById<EditText>(R.id.alamat)
        val save = dialog.findViewById<Button>(R.id.btnSimpan)
        // Both values are refused: the 15-digit phone and the 5-character address each get an
        // error.
        telp.setText("081234567890123")
        alamat.setText("Jl. 1")
        save.performClick()
        assertNotNull(telp.error)
        assertNotNull(alamat.error)
        telp.setText("081")
        alamat.setText("Jl. Merdeka 17")
        // Errors are cleared by hand so the next click shows only fresh ones. The 3-digit phone
        // fails again while the longer address now passes.
        telp.error = null; alamat.error = null
        save.performClick()
        assertNotNull(telp.error)
        assertNull(alamat.error)
        // A 10-digit phone passes. Saving closes the dialog, shows the success toast and stores
        // the new phone and address in prefs.
        telp.setText("0856123456")
        save.performClick()
        waitFor { !dialog.isShowing && prefs.userInfo?.pemilik?.noTelp == "0856123456" }
        assertEquals("Berhasil di ubah", ShadowToast.getTextOfLatestToast())
        assertEquals("Jl. Merdeka 17", prefs.userInfo!!.pemilik.alamat)
        assertTrue(main.findViewById<TextView>(R.id.tvNama).text.isNotEmpty())
    }

    @Test
    fun gpsOffAsksToTurnItOnThenPermissionsAreAskedAgain() {
        signIn()
        // GPS is turned off before the activity is built, so setup shows the prompt at once.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val main = main()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("GPS harus dinyalakan", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var settings: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        waitFor { settings = shadowOf(main).nextStartedActivityForResult; settings != null }
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings!!.intent.action)
        // The positive button opens the system location settings for a result, with request code
        // 401.
        assertEquals(401, settings!!.requestCode)

        // Fine location is denied and GPS enabled before the settings result comes back, so
        // handling that result has to ask for the permission again.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Even a cancelled result from settings leads to the permission request.
        shadowOf(main).receiveResult(settings!!.intent, Activity.RESULT_CANCELED, null)
        waitFor { shadowOf(main).lastRequestedPermission != null }
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(main).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun threeQuickTapsSendTheLocationAndDisableTheButtonFor5s() {
        signIn()
        // The shared coordinates are zeroed so the later check proves they came from the simulated
        // fix.
        BaseApplication.lat = 0.0; BaseApplication.lng = 0.0
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -7.1502; longitude = 111.8817; accuracy = 12f; time = System.currentTimeMillis()
        })
        val main = main()
        val panik = main.findViewById<Button>(R.id.btnPanik)
        // Three taps with no looper time between them count as quick; the button is disabled at
        // once.
        repeat(3) { panik.performClick() }
        assertFalse(panik.isEnabled)
        waitFor { ShadowToast.getTextOfLatestToast() == "Darurat berhasil di kirim" }
        assertEquals(-7.1502, BaseApplication.lat, 1e-9)
        assertEquals(12f, BaseApplication.acc)
        // Still disabled after 4.9 s and enabled again by 5.1 s, which brackets the five-second
        // lock.
        idleFor(4900)
        assertFalse(panik.isEnabled)
        idleFor(200)
        assertTrue(panik.isEnabled)
    }

    @Test
    fun oneTapShowsTheHintAndSlowTapsSendNothing() {
        signIn()
        val main = main()
        val panik = main.findViewById<Button>(R.id.btnPanik)
        panik.performClick()
        // A single tap produces the hint toast within 350 ms.
        idleFor(350)
        assertEquals("Sentuh 3x secara cepat", ShadowToast.getTextOfLatestToast())
        // By now 1150 ms have passed since the first tap. The two further taps must not combine
        // with it into three quick taps: nothing is sent, the button stays enabled and only the
        // hint toast was ever shown.
        idleFor(800)
        panik.performClick()
        panik.performClick()
        idleFor(100)
        assertTrue(panik.isEnabled)
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
