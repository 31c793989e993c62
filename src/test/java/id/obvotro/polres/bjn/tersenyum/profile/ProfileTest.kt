/*
 * Robolectric tests that drive ProfileActivity against the backend started in setUp. Each test
 * signs in, opens the activity and acts on it through the photo button or one of the list's menu
 * dialogs. Each then checks both what the screen shows (toasts, field errors, dialog state, the
 * next started activity) and what was kept: PrefManager values and, for data held by the server,
 * fresh API calls made with the stored token. signIn() comes before profile() in every test; the
 * photo test relies on this order, since it compares the shown name and NRP with the signed-in
 * user.
 */
package id.obvotro.polres.bjn.tersenyum.profile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evernote.android.job.JobManager
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.api
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.jobs.LocationTrackerJob
import id.obvotro.polres.bjn.tersenyum.login.LoginActivity
import id.obvotro.polres.bjn.tersenyum.newAccount
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Every test runs with a 360 by 800 dp screen configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ProfileTest {
    /**
     * A getter, so each use calls PrefManager.with again instead of keeping one instance made when
     * the test class is built.
     */
    private val prefs get() = PrefManager.with(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        Backend.start()
        grantAllPermissions()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and the menu list
     * exist when this returns.
     */
    private fun profile() = Robolectric.buildActivity(ProfileActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("prevActivity", "MainActivity")).setup().get()

    /** Taps the profile menu entry titled [title] and answers the dialog it opens. */
    private fun menu(profile: ProfileActivity, title: String): AlertDialog {
        val list = profile.findViewById<RecyclerView>(R.id.recyclerView)
        // The tests use four menu titles; waiting for four children keeps the title lookup from
        // running on a list that is still empty or being filled.
        waitFor { list.childCount == 4 }
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.judul).text == title }.performClick()
        // The cast fails if the tapped entry opened no dialog or a dialog of another type.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun photoPickedIsUploadedAndServed() {
        val user = signIn()
        val profile = profile()
        assertEquals(user.pemilik.nama, profile.findViewById<TextView>(R.id.nama).text.toString())
        assertEquals(user.pemilik.nrp, profile.findViewById<TextView>(R.id.nrp).text.toString())
        profile.findViewById<View>(R.id.btnProfile).performClick()
        // Robolectric records the picker intent instead of launching it, so the test answers it
        // itself below.
        val pick = shadowOf(profile).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val photo = File(profile.cacheDir, "foto.png")
        // An 8 by 8 PNG in the cache dir stands in for the picked image; its bytes are compared
        // with what the server later serves, so the upload must arrive unchanged.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor { ShadowToast.getTextOfLatestToast() == "Foto profil berhasil di ubah" }
        assertEquals(View.GONE, profile.findViewById<View>(R.id.progressProfile).visibility)
        // The activity also sets RESULT_OK for whoever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).resultCode)
        val foto = api("GET", "user", token = prefs.token!!.accessToken).getJSONObject("data").getJSONObject("pemilik").getString("foto")
        // The photo URL is fetched with a plain OkHttp client, outside the app.
        val served = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(foto).build()).execute().use { it.body()!!.bytes() }
        assertArrayEquals(photo.readBytes(), served)
    }

    @Test
    fun profilSayaChecksThenSaves() {
        signIn()
        val dialog = menu(profile(), "Profil saya")
        val telp = dialog.findViewById<EditText>(R.id.noTelp)!!
        val alamat = dialog.findViewById<EditText>(R.id.alamat)!!
        telp.setText("0812")
        alamat.setText("Jl.")
        dialog.findViewById<Button>(R.id.btnSimpan)!!.performClick()
        // "0812" (4 characters) and "Jl." (3) are both flagged in a single save, so the dialog
        // checks every field before stopping.
        assertNotNull(telp.error)
        assertNotNull(alamat.error)
        // Ten digits and a 14-character address pass, and the save is sent.
        telp.setText("0813987654")
        alamat.setText("Jl. Sudirman 3")
        dialog.findViewById<Button>(R.id.btnSimpan)!!.performClick()
        waitFor { !dialog.isShowing }
        assertEquals("Berhasil di ubah", ShadowToast.getTextOfLatestToast())
        val pemilik = api("GET", "user", token = prefs.token!!.accessToken).getJSONObject("data").getJSONObject("pemilik")
        // The value typed as the phone number is read back from the server under no_telp.
        assertEquals("0813987654", pemilik.getString("no_telp"))
        assertEquals("Jl. Sudirman 3", pemilik.getString("alamat"))
    }

    @Test
    fun ubahPasswordChecksFieldsAndServerThenChanges() {
        // The steps below take "rahasia" as this new account's current password.
        val nrp = newAccount()
        signIn(nrp)
        val dialog = menu(profile(), "Ubah Password")
        val old = dialog.findViewById<EditText>(R.id.oldPass)!!
        val new = dialog.findViewById<EditText>(R.id.pass)!!
        val confirm = dialog.findViewById<EditText>(R.id.passConfrm)!!
        fun save(o: String, n: String, c: String) {
            old.setText(o); new.setText(n); confirm.setText(c)
            dialog.findViewById<Button>(R.id.btnSimpan)!!.performClick()
        }
        save("rahasia", "baru1", "baru12")
        // A 5-character new password is flagged on its field, and no toast appears, unlike the
        // three later cases, whose messages come back as toasts.
        assertNotNull(new.error)
        assertNull(old.error)
        assertNull(ShadowToast.getTextOfLatestToast())
        save("salah12", "baru123", "baru123")
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("Password lama tidak sesuai") == true }
        save("rahasia", "baru123", "baru124")
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("Konfirmasi password tidak sama") == true }
        // A rejected save leaves the dialog open for another try.
        assertTrue(dialog.isShowing)
        save("rahasia", "baru123", "baru123")
        waitFor { !dialog.isShowing }
        val auth = api("POST", "user/auth", mapOf("username" to nrp, "password" to "baru123", "grant_type" to "password"))
        // Only the new password is checked here, by asking for a token with it.
        assertTrue(auth.has("access_token"))
    }

    @Test
    fun notifikasiSettingsAreSavedAndMuteVibrateFollowNotif() {
        signIn()
        val profile = profile()
        var dialog = menu(profile, "Notifikasi")
        // box() reads the dialog variable when it is called, so after the reassignment below it
        // finds the boxes of the reopened dialog.
        fun box(id: Int) = dialog.findViewById<CheckBox>(id)!!
        assertTrue(box(R.id.cbNotif).isChecked && box(R.id.cbBisu).isEnabled)
        // Each checkbox click saves at once, without the OK button, and shows the toast checked
        // below.
        box(R.id.cbNotif).performClick()
        assertFalse(prefs.notif)
        assertFalse(box(R.id.cbBisu).isEnabled || box(R.id.cbGetar).isEnabled)
        assertEquals("Pengaturan berhasil disimpan", ShadowToast.getTextOfLatestToast())
        box(R.id.cbNotif).performClick()
        // Bisu turns on and Getar turns off, so Getar was on before this click.
        box(R.id.cbBisu).performClick()
        box(R.id.cbGetar).performClick()
        assertTrue(prefs.notif && prefs.notifBisu && !prefs.notifGetar)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Reopening shows the saved values; Getar is enabled again because Notif is back on.
        dialog = menu(profile, "Notifikasi")
        assertTrue(box(R.id.cbBisu).isChecked && !box(R.id.cbGetar).isChecked && box(R.id.cbGetar).isEnabled)
    }

    @Test
    fun logoutEndsTheSessionAndTrackingThenOpensLogin() {
        signIn()
        // The token is kept so the server can be asked, after logout, whether it still accepts it.
        val token = prefs.token!!.accessToken
        val job = LocationTrackerJob.runPeriodic()
        // The job id is stored where logout reads it; the checks below expect it reset to -1 and
        // the job request gone.
        prefs.jobIdTracking = job
        val profile = profile()
        val confirm = menu(profile, "Logout")
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var login: Intent? = null
        waitFor { login = shadowOf(profile).nextStartedActivity; login != null }
        assertEquals(LoginActivity::class.java.name, login!!.component!!.className)
        // The flags must be exactly these two, with no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, login!!.flags)
        assertTrue(profile.isFinishing)
        assertNull(prefs.token)
        assertNull(prefs.userInfo)
        assertEquals(-1, prefs.jobIdTracking)
        assertNull(JobManager.instance().getJobRequest(job))
        // The old token must end up refused by the server.
        waitFor { api("GET", "user", token = token).optString("message") == "Unauthenticated." }
    }
}
