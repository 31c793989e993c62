/*
 * Splash screen that requests runtime permissions, then moves through a chain of status steps with
 * SplashPresenter, rewriting the status line at each one. Granting or declining permissions both
 * lead to the session check. From there the flow either opens login or sends the token and loads
 * the user, and either load result opens the main screen.
 */
package id.obvotro.polres.bjn.tersenyum.splash

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import com.github.florent37.runtimepermission.kotlin.askPermission

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.MvpBaseActivity
import id.obvotro.polres.bjn.tersenyum.login.LoginActivity
import id.obvotro.polres.bjn.tersenyum.main.MainActivity

class SplashActivity : MvpBaseActivity<SplashView, SplashPresenter>(), SplashView {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)
    // Runs after setContentView because every step writes into R.id.status from this layout.
    presenter.init()
  }

  override fun createPresenter(): SplashPresenter = SplashPresenter(this)

  override fun init() {
    findViewById<TextView>(R.id.status).text = "Request permissions...."
    // The lambda runs when every permission is granted, and onDeclined runs when any is refused.
    askPermission(
      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
    ) {
      permissionAllowed()
    }.onDeclined {
      permissionDenied()
    }
  }

  override fun showLoginActivity() {
    startActivity(Intent(this, LoginActivity::class.java))
    // finish() removes the splash so Back does not return to it.
    finish()
  }

  override fun permissionAllowed() {
    findViewById<TextView>(R.id.status).text = "Checking session..."
    presenter.checkUserHasLogin()
  }

  /**
   * Refusal does not block startup; it follows the same path as permissionAllowed.
   */
  override fun permissionDenied() {
    findViewById<TextView>(R.id.status).text = "Checking session..."
    presenter.checkUserHasLogin()
  }

  override fun tokenNotNull() {
    findViewById<TextView>(R.id.status).text = "Sending token to server..."
    presenter.sendTokenToServer()
  }

  override fun fcmUpdated() {
    findViewById<TextView>(R.id.status).text = "Getting user info..."
    presenter.loadUser()
  }

  override fun showMainActivity() {
    startActivity(Intent(this, MainActivity::class.java))
    finish()
  }

  /**
   * A failed user load still leads to the main screen, exactly like success.
   */
  override fun userInfoFailure() {
    Log.e("SplashActivity", "userInfoFailure")
    findViewById<TextView>(R.id.status).text = "Welcome..."
    showMainActivity()
  }

  override fun userInfoSuccess() {
    Log.e("SplashActivity", "userInfoSuccess")
    findViewById<TextView>(R.id.status).text = "Welcome..."
    showMainActivity()
  }
}
