/*
 * Robolectric tests of the BMI screen against the local backend. The weight and height fields
 * start from the signed-in user's stored values, and the BMI and its class update on each edit and
 * each gender-card tap. Saving sends the result to the backend, which storedBmi reads back through
 * GET user. start must follow signIn because the screen loads the stored user when it is built.
 * save clears earlier toasts, then waits for the one the click should give.
 */
package id.obvotro.polres.bjn.tersenyum.bmi

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.api
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.newAccount
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BMITest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: BMIActivity

    @Before
    fun setUp() {
        Backend.start()
        grantAllPermissions()
    }

    private fun start() {
        // The "prevActivity" extra is given as it is when the main screen opens this one.
        screen = Robolectric.buildActivity(BMIActivity::class.java, Intent(app, BMIActivity::class.java).putExtra("prevActivity", "MainActivity")).setup().get()
    }

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun edit(id: Int, value: String) = screen.findViewById<EditText>(id).setText(value)
    private fun color(id: Int) = ContextCompat.getColor(app, id)
    /**
     * defaultColor is the card's background colour in the default state, which is how the selected
     * card is told apart.
     */
    private fun card(id: Int) = screen.findViewById<CardView>(id).cardBackgroundColor.defaultColor

    private fun save(toast: String) {
        // Without the reset, a toast from an earlier save could satisfy the wait.
        ShadowToast.reset()
        screen.findViewById<TextView>(R.id.btnSimpan).performClick()
        waitFor { ShadowToast.showedToast(toast) }
    }

    private fun storedBmi() = api("GET", "user", token = PrefManager.with(app).token!!.accessToken).getJSONObject("data").getJSONObject("pemilik")

    @Test
    fun bmiFromStoredUserGenderCardsAndSave() {
        val nrp = newAccount()
        signIn(nrp)
        start()
        // The new account shows 60 kg and 170 cm: 60 / 1.7² = 60 / 2.89 ≈ 20.76, which is Normal,
        // with the male card selected.
        assertEquals("60.0", text(R.id.etBB))
        assertEquals("170.0", text(R.id.etTB))
        assertEquals("20.76", text(R.id.tvBmi))
        assertEquals("Normal", text(R.id.jenis))
        assertEquals(color(R.color.colorPrimary), card(R.id.cardMale))
        assertEquals(color(R.color.white), card(R.id.cardFemale))

        screen.findViewById<CardView>(R.id.cardFemale).performClick()
        assertEquals(color(R.color.white), card(R.id.cardMale))
        assertEquals(color(R.color.colorPrimary), card(R.id.cardFemale))
        assertEquals(color(R.color.white), screen.findViewById<TextView>(R.id.textFemale).currentTextColor)
        assertEquals(color(R.color.colorPrimary), screen.findViewById<TextView>(R.id.textMale).currentTextColor)
        // 72.5 / 2.89 ≈ 25.09, which is Gemuk on the female scale that is now selected.
        edit(R.id.etBB, "72.5")
        assertEquals("25.09", text(R.id.tvBmi))
        assertEquals("Gemuk", text(R.id.jenis))
        save("Indek Masa Tubuh anda berhasil disimpan")
        val pemilik = storedBmi()
        assertEquals("P", pemilik.getString("kelamin"))
        assertEquals(72.5, pemilik.getJSONObject("bmi").getDouble("bb"), 0.0)
        assertEquals("Gemuk", pemilik.getJSONObject("bmi").getString("hasil"))

        // Signing in again and rebuilding the screen shows the saved weight, class and gender, so
        // these come from the stored user and not from defaults.
        signIn(nrp)
        start()
        assertEquals("72.5", text(R.id.etBB))
        assertEquals("Gemuk", text(R.id.jenis))
        assertEquals(color(R.color.colorPrimary), card(R.id.cardFemale))
    }

    @Test
    fun classFollowsEachEditByTheGendersThresholds() {
        signIn()
        start()
        // At 100 cm the BMI equals the weight (bb / 1.0²), so each weight is itself the BMI that
        // is checked at a boundary.
        edit(R.id.etTB, "100")
        val male = listOf("17.9" to "Kurus", "18" to "Normal", "24.9" to "Normal", "25" to "Gemuk", "26.9" to "Gemuk", "27" to "Obesitas")
        // Male boundaries seen here: under 18 Kurus, 18 to 24.9 Normal, 25 to 26.9 Gemuk, 27
        // Obesitas.
        male.forEach { (bb, hasil) -> edit(R.id.etBB, bb); assertEquals(bb, hasil, text(R.id.jenis)) }
        screen.findViewById<CardView>(R.id.cardFemale).performClick()
        // Female boundaries seen here: under 17 Kurus, 17 to 22.9 Normal, 23 to 26.9 Gemuk, 27
        // Obesitas.
        val female = listOf("16.9" to "Kurus", "17" to "Normal", "22.9" to "Normal", "23" to "Gemuk", "26.9" to "Gemuk", "27" to "Obesitas")
        female.forEach { (bb, hasil) -> edit(R.id.etBB, bb); assertEquals(bb, hasil, text(R.id.jenis)) }
        // An empty weight leaves the last BMI in place (27 from the loop above), shown to two
        // decimals.
        edit(R.id.etBB, "")
        assertEquals("27.00", text(R.id.tvBmi))
    }

    @Test
    fun genderCardReclassifiesAndPartNumbersWait() {
        signIn()
        start()
        edit(R.id.etTB, "100")
        edit(R.id.etBB, "24")
        assertEquals("Normal", text(R.id.jenis))
        screen.findViewById<CardView>(R.id.cardFemale).performClick()
        // BMI 24 is Normal for men but Gemuk from 23 for women, so the gender tap alone changes
        // the class.
        assertEquals("Gemuk", text(R.id.jenis))
        // "." and "-" cannot be read as numbers, and the class keeps its last value while such
        // input is typed.
        edit(R.id.etBB, ".")
        edit(R.id.etTB, "-")
        assertEquals("Gemuk", text(R.id.jenis))
    }

    @Test
    fun savesWithDotDecimalsInAnyLocaleAndReportsFailure() {
        val saved = Locale.getDefault()
        // In Indonesian the decimal separator is a comma, so the shown BMI becomes "25,09", while
        // the stored values must still be numbers with a dot.
        Locale.setDefault(Locale("in", "ID"))
        try {
            signIn()
            start()
            edit(R.id.etBB, "72.5")
            assertEquals("25,09", text(R.id.tvBmi))
            save("Indek Masa Tubuh anda berhasil disimpan")
            val bmi = storedBmi().getJSONObject("bmi")
            assertEquals(25.09, bmi.getDouble("bmi"), 0.0)
            assertEquals(170.0, bmi.getDouble("tb"), 0.0)

            // A weight of 0 gives the failure toast and leaves the stored weight at 72.5.
            edit(R.id.etBB, "0")
            save("Indek Masa Tubuh anda gagal disimpan")
            assertEquals(72.5, storedBmi().getJSONObject("bmi").getDouble("bb"), 0.0)
        } finally {
            // Restored in finally so the changed default locale does not leak into later tests.
            Locale.setDefault(saved)
        }
    }
}
