/*
 * Robolectric tests of RegistrasiActivity, opened from LoginActivity's register link, against the
 * backend started in setUp. fill() types all four fields and presses register, so each call is one
 * send attempt. The first test picks a disease in the NiceSpinner and registers a new NRP, then
 * checks that MainActivity is opened and the session kept in PrefManager. The second walks the
 * local field checks one by one and ends with an NRP the server refuses as already taken.
 */
package id.obvotro.polres.bjn.tersenyum.register

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.login.LoginActivity
import id.obvotro.polres.bjn.tersenyum.main.MainActivity
import id.obvotro.polres.bjn.tersenyum.nextActivity
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.angmarch.views.NiceSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    @Before
    fun setUp() {
        Backend.start()
        grantAllPermissions()
    }

    private fun open(): RegistrasiActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.register).performClick()
        // The helper takes the activity that the register link started from the login screen.
        return nextActivity(login, RegistrasiActivity::class.java)
    }

    /** Opens the penyakit spinner's list, waiting for it to be filled, and answers its entries. */
    private fun penyakitList(reg: RegistrasiActivity): ListPopupWindow {
        val spinner = reg.findViewById<NiceSpinner>(R.id.spinnerPenyakit)
        // The spinner shows text once the disease list has been filled, so clicking earlier could
        // open an empty list.
        waitFor { spinner.text.isNotEmpty() }
        spinner.performClick()
        // Robolectric hands back the popup list the spinner just opened.
        return shadowOf(reg.application).latestListPopupWindow
    }

    private fun fill(reg: RegistrasiActivity, nrp: String, password: String, telp: String, alamat: String) {
        reg.findViewById<EditText>(R.id.nrp).setText(nrp)
        reg.findViewById<EditText>(R.id.password).setText(password)
        reg.findViewById<EditText>(R.id.no_telp).setText(telp)
        reg.findViewById<EditText>(R.id.alamat).setText(alamat)
        reg.findViewById<Button>(R.id.btnRegister).performClick()
    }

    @Test
    fun registerWithPenyakitThenLogsInAndOpensMain() {
        val reg = open()
        reg.findViewById<CheckBox>(R.id.cbSakit).isChecked = true
        val list = penyakitList(reg)
        assertEquals(1, reg.selectedPenyakit) // the first entry, shown before any pick
        val names = list.listView!!.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
        assertEquals(listOf("Hipertensi", "Diabetes Melitus", "Asma", "Penyakit Jantung", "Lainnya"), names)
        // Entry 4, "Lainnya", shows the diagnosis field and clears the chosen disease id to null.
        list.performItemClick(4)
        assertEquals(View.VISIBLE, reg.findViewById<View>(R.id.layout_diagnosis).visibility)
        assertNull(reg.selectedPenyakit)
        // Picking the first entry again hides the field and gives back id 1.
        penyakitList(reg).performItemClick(0)
        assertEquals(View.GONE, reg.findViewById<View>(R.id.layout_diagnosis).visibility)
        assertEquals(1, reg.selectedPenyakit)

        // For example, if nanoTime % 10000000 is 42, this gives "842", padded with '1' to
        // "84211111"; results of 7 digits already give 8 characters.
        val nrp = "8${System.nanoTime() % 10000000}".padEnd(8, '1')
        fill(reg, nrp, "rahasia", "081234567890", "Jl. Merdeka 17")
        var started: Intent? = null
        // A successful register leads, without more input, to a started MainActivity.
        waitFor { started = shadowOf(reg).nextStartedActivity; started != null }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
        // Only CLEAR_TASK is required; other flags may be set too.
        assertTrue(started!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(nrp, PrefManager.with(reg).userInfo!!.pemilik.nrp)
        // The register flow also stored a non-empty access token, so the user is signed in.
        assertTrue(PrefManager.with(reg).token!!.accessToken!!.isNotEmpty())
    }

    @Test
    fun fieldChecksStopTheSendAndTakenNrpIsRefused() {
        val reg = open()
        fun error(id: Int) = reg.findViewById<TextInputLayout>(id).error?.toString()
        // Seven digits fail the NRP check; the error shows on its TextInputLayout and focus moves
        // to the field.
        fill(reg, "1234567", "rahasia", "081234567890", "Jl. Merdeka 17")
        assertEquals("NRP Belum diisi dengan benar", error(R.id.layout_email))
        assertTrue(reg.findViewById<EditText>(R.id.nrp).hasFocus())
        // With a valid NRP, the earlier NRP error is cleared, and a 5-character password is
        // flagged.
        fill(reg, "12345678", "rahas", "081234567890", "Jl. Merdeka 17")
        assertEquals("Password minimal 6 karakter", error(R.id.layout_password))
        assertNull(error(R.id.layout_email))
        // Nine digits fail the phone check, which also takes focus.
        fill(reg, "12345678", "rahasia", "081234567", "Jl. 1")
        assertEquals("NO Handphone Belum diisi dengan benar", error(R.id.layout_no_telp))
        assertTrue(reg.findViewById<EditText>(R.id.no_telp).hasFocus())
        // Ten digits pass; "Jl. 1" (5 characters) fails, with its error set on the EditText
        // itself, not on a layout.
        fill(reg, "12345678", "rahasia", "0812345678", "Jl. 1")
        assertEquals("Alamat Wajib diisi dan Minimal 6 karakter", reg.findViewById<EditText>(R.id.alamat).error.toString())
        // No loader was created by any of the failed attempts above.
        assertNull(reg.loader)

        // This NRP is expected to be registered already on the backend, so the server, not a field
        // check, refuses the send.
        fill(reg, "85010001", "rahasia", "0812345678", "Jl. Merdeka 17")
        waitFor { ShadowToast.getTextOfLatestToast() == "NRP sudah terdaftar" }
        assertTrue(!reg.loader!!.isShowing)
        assertNull(shadowOf(reg).nextStartedActivity)
    }
}
