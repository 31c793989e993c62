/*
 * Tests UpdateStatusActivity, where the user picks a dinas in a NiceSpinner and sends it with the
 * current location. MainActivity opens this screen from a long press on the status card and
 * reloads the user when it gets RESULT_OK back. The server side is read back through
 * `dinasOnServer`, and `setLocation` supplies a fix before the update button is pressed. Without a
 * fix, the button turns into a cancel control instead of sending.
 */
package id.obvotro.polres.bjn.tersenyum.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.Button
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.api
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.kesehatan.setLocation
import id.obvotro.polres.bjn.tersenyum.newAccount
import id.obvotro.polres.bjn.tersenyum.settle
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.angmarch.views.NiceSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateStatusTest {
    /**
     * Read once, when the test instance is created, and shared by `prefs` and `setUp`.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = PrefManager.with(app)

    @Before
    fun setUp() {
        Backend.start()
        grantAllPermissions()
        // GPS is enabled for every test, so only the presence of a fix varies.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Reads the current dinas name for the stored token's user straight from the server.
     */
    private fun dinasOnServer() = api("GET", "user", token = prefs.token!!.accessToken).getJSONObject("data").getJSONObject("pemilik").getJSONObject("dinas").getString("kegiatan")

    @Test
    fun longPressOnStatusCardUpdatesDinas() {
        val nrp = newAccount()
        signIn(nrp)
        // Sets dinas id 3 on the server, then signs in again so the stored user carries it; the
        // spinner is then expected to show "Patroli".
        api("POST", "user/dinas", mapOf("id_dinas" to "3", "lat" to "-7.15", "lng" to "111.88"), prefs.token!!.accessToken)
        signIn(nrp)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.cardStatusGiat).performLongClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // The update screen is started for a result, with request code 301.
        assertEquals(301, started.requestCode)
        // The update screen is built from the exact intent main started.
        val update = Robolectric.buildActivity(UpdateStatusActivity::class.java, started.intent).setup().get()
        val spinner = update.findViewById<NiceSpinner>(R.id.spinnerDinas)
        waitFor { spinner.text.isNotEmpty() }
        assertEquals("Patroli", spinner.text.toString())

        spinner.performClick()
        // Selects list position 3 in the spinner's popup, which must show as "Lepas Dinas".
        shadowOf(app).latestListPopupWindow.listView!!.performItemClick(null, 3, 3)
        assertEquals("Lepas Dinas", spinner.text.toString())
        setLocation(-7.15, 111.88)
        update.findViewById<Button>(R.id.btnUpdate).performClick()
        waitFor { update.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(update).resultCode)
        assertEquals("Lepas Dinas", dinasOnServer())

        // Feeding RESULT_OK back to main makes it refresh the stored user until its dinas matches
        // the server.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        waitFor { prefs.pemilik!!.dinas.kegiatan == "Lepas Dinas" }
    }

    @Test
    fun withoutLocationFixNothingIsSentAndTheButtonCancels() {
        signIn()
        val update = Robolectric.buildActivity(UpdateStatusActivity::class.java, Intent(app, UpdateStatusActivity::class.java)).setup().get()
        val spinner = update.findViewById<NiceSpinner>(R.id.spinnerDinas)
        waitFor { spinner.text.isNotEmpty() }
        val button = update.findViewById<Button>(R.id.btnUpdate)
        // With no fix yet, the click waits for one instead of sending: the label switches to
        // "Batal" and the separate cancel button hides.
        button.performClick()
        assertEquals("Batal", button.text.toString())
        assertEquals(View.GONE, update.findViewById<View>(R.id.btnBatal).visibility)
        waitFor { true }
        assertFalse(update.isFinishing)
        // A second click cancels the wait and restores both buttons.
        button.performClick()
        assertEquals("Update Status", button.text.toString())
        assertEquals(View.VISIBLE, update.findViewById<View>(R.id.btnBatal).visibility)
        // Nothing reached the server, so the dinas is unchanged.
        assertEquals("Dinas Kantor", dinasOnServer())

        // A fix that comes after the cancel posts nothing.
        setLocation(-7.15, 111.88)
        button.performClick()
        button.performClick()
        // settle(25) gives any late post time to happen before the checks that the screen stays
        // open and the server is unchanged.
        settle(25)
        assertFalse(update.isFinishing)
        assertEquals("Dinas Kantor", dinasOnServer())
    }

    @Test
    fun ownerDinasNotInTheListPostsTheFirstShown() {
        // The stored user gets dinas id 99, which the list does not contain. The spinner then
        // falls back to its first entry, and sending that still succeeds.
        prefs.userInfo = signIn().apply { pemilik.dinas.id = 99 }
        setLocation(-7.15, 111.88)
        val update = Robolectric.buildActivity(UpdateStatusActivity::class.java, Intent(app, UpdateStatusActivity::class.java)).setup().get()
        val spinner = update.findViewById<NiceSpinner>(R.id.spinnerDinas)
        waitFor { spinner.text.isNotEmpty() }
        assertEquals("Dinas Kantor", spinner.text.toString())
        update.findViewById<Button>(R.id.btnUpdate).performClick()
        waitFor { update.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(update).resultCode)
    }
}
