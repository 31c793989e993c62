/*
 * Covers the start and sign-in flow. SplashActivity chooses between the login and main screens
 * from the session stored in PrefManager. LoginActivity checks its fields, signs in against the
 * test backend and stores the token and user. Each test starts from the backend and permissions
 * set in `setUp` and reads the intent the screen started through Robolectric's activity shadow.
 */
package id.obvotro.polres.bjn.tersenyum.login

import android.content.Intent
import android.util.Base64
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.main.MainActivity
import id.obvotro.polres.bjn.tersenyum.models.OauthToken
import id.obvotro.polres.bjn.tersenyum.newAccount
import id.obvotro.polres.bjn.tersenyum.nextActivity
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.splash.SplashActivity
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
        // With only the first field filled, a login click moves focus to the empty password field;
        // the second click, with only the password filled, moves it to the first field.
        email.setText("12345678")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertTrue(password.hasFocus())
        email.setText("")
        password.setText("rahasia")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertTrue(email.hasFocus())
        // An empty status text and no started activity show that neither click led to a sign-in
        // attempt.
        assertEquals("", login.findViewById<TextView>(R.id.status).text.toString())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    /**
     * Built on each use from the application context, so it sees whatever the activities wrote.
     */
    private val prefs get() = PrefManager.with(RuntimeEnvironment.getApplication())

    private fun started(from: android.app.Activity): Intent {
        var started: Intent? = null
        // Polls until the shadow reports a started activity. `nextStartedActivity` consumes the
        // intent, so each call returns a given intent at most once.
        waitFor { started = shadowOf(from).nextStartedActivity; started != null }
        return started!!
    }

    @Test
    fun startWithSessionLoadsUserAndOpensMain() {
        val nrp = signIn().pemilik.nrp
        // Clearing userInfo leaves only the token, so the splash screen must fetch the user again;
        // the later assertion checks that it did.
        prefs.userInfo = null
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, started(splash).component!!.className)
        assertEquals(nrp, prefs.userInfo!!.pemilik.nrp)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun rejectedTokenAtStartClearsSessionAndOpensLogin() {
        signIn()
        // A stored token the backend rejects; the splash screen must then drop both token and user
        // and send the user to login.
        prefs.token = OauthToken("Bearer", 60, "not-a-token", null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, started(splash).component!!.className)
        assertNull(prefs.token)
        assertNull(prefs.userInfo)
    }

    @Test
    fun loginStoresTokenAndUserThenOpensMain() {
        val nrp = newAccount()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextInputEditText>(R.id.email).setText(nrp)
        login.findViewById<TextInputEditText>(R.id.password).setText("rahasia")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(MainActivity::class.java.name, started(login).component!!.className)
        assertTrue(login.isFinishing)
        // The access token's part before the first dot is Base64-decoded, and the decoded text
        // must contain a "jti" field.
        val header = String(Base64.decode(prefs.token!!.accessToken!!.substringBefore('.'), Base64.DEFAULT))
        assertTrue(header.contains("\"jti\""))
        assertEquals(nrp, prefs.userInfo!!.pemilik.nrp)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val nrp = newAccount()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextInputEditText>(R.id.email).setText(nrp)
        login.findViewById<TextInputEditText>(R.id.password).setText("salah123")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        val status = login.findViewById<TextView>(R.id.status)
        // The status text is set only when the server's answer arrives, so the test waits for it.
        // Afterwards no token is stored and no screen has been started.
        waitFor { status.text.toString() == "NRP atau password tidak sesuai..." }
        assertNull(prefs.token)
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
