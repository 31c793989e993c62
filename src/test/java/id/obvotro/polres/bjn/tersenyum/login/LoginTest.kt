package id.obvotro.polres.bjn.tersenyum.login

import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.nextActivity
import id.obvotro.polres.bjn.tersenyum.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() {
        Backend.start()
        grantAllPermissions()
    }

    @Test
    fun startWithoutSessionOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        nextActivity(splash, LoginActivity::class.java)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun emptyFieldTakesFocusAndNothingIsSent() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val email = login.findViewById<TextInputEditText>(R.id.email)
        val password = login.findViewById<TextInputEditText>(R.id.password)
        email.setText("12345678")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertTrue(password.hasFocus())
        email.setText("")
        password.setText("rahasia")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertTrue(email.hasFocus())
        assertEquals("", login.findViewById<TextView>(R.id.status).text.toString())
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
