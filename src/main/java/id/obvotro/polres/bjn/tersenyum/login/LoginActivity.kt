/*
 * Runs the login screen: it reads an identifier and a password, hands them to a presenter, and
 * follows the sign-in sequence as the presenter calls back. The path goes doLogin, then
 * tokenFetchSuccess (which asks the presenter to send the token), then fcmUpdated (which asks for
 * user data), then userInfoFetchSuccess, which opens the main screen. Each stage shows its
 * progress in the status text, and the failure callbacks only change that text.
 */
package id.obvotro.polres.bjn.tersenyum.login

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.TextView
import androidx.core.view.LayoutInflaterCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.context.IconicsLayoutInflater2
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.MvpBaseActivity
import id.obvotro.polres.bjn.tersenyum.main.MainActivity
import id.obvotro.polres.bjn.tersenyum.register.RegistrasiActivity

class LoginActivity : MvpBaseActivity<LoginView, LoginPresenter>(), LoginView {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The Iconics factory must be set before super.onCreate and setContentView, since a layout
        // inflater takes a factory only once and the layout is inflated afterwards.
        LayoutInflaterCompat.setFactory2(this.layoutInflater, IconicsLayoutInflater2(this.delegate))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        presenter.init()
    }

    override fun createPresenter(): LoginPresenter {
        return LoginPresenter(this)
    }

    override fun init() {
        findViewById<TextInputLayout>(R.id.layout_password).passwordVisibilityToggleDrawable =
            IconicsDrawable(this).icon(FontAwesome.Icon.faw_eye1).color(Color.WHITE).sizeDp(15)
        findViewById<TextInputEditText>(R.id.password).setImeActionLabel("Masuk", KeyEvent.KEYCODE_ENTER)
        // The action id is compared with the same KEYCODE_ENTER id given to setImeActionLabel, and
        // doLogin's result tells the framework whether the action was handled.
        findViewById<TextInputEditText>(R.id.password).setOnEditorActionListener { v, i, e ->
            when(i) {
                KeyEvent.KEYCODE_ENTER -> doLogin()
                else -> false
            }
        }
        findViewById<Button>(R.id.btnLogin).setOnClickListener { doLogin() }
        findViewById<TextView>(R.id.register).setOnClickListener {
            startActivity(Intent(this, RegistrasiActivity::class.java))
        }
    }

    /**
     * If both fields are empty, focus ends on the password field because its requestFocus runs
     * last. The method returns true only when both fields are filled and login has started; with
     * an email but no password, the password field gets focus and it returns false.
     */
    private fun doLogin(): Boolean {
        if (findViewById<TextInputEditText>(R.id.email).text!!.isEmpty())
            findViewById<TextInputEditText>(R.id.email).requestFocus()
        if (findViewById<TextInputEditText>(R.id.password).text!!.isEmpty())
            findViewById<TextInputEditText>(R.id.password).requestFocus()
        if (findViewById<TextInputEditText>(R.id.email).text!!.isNotEmpty()
            && findViewById<TextInputEditText>(R.id.password).text!!.isNotEmpty()) {
            findViewById<TextView>(R.id.status).text = "Authentikasi..."
            presenter.doLogin(findViewById<TextInputEditText>(R.id.email).text.toString(),
                findViewById<TextInputEditText>(R.id.password).text.toString())
            return true
        }
        return false
    }

    override fun tokenFetchSuccess() {
        // View changes are posted with runOnUiThread, so this callback can be called from a
        // background thread.
        this.runOnUiThread(Runnable {
            findViewById<TextView>(R.id.status).text = "Mengirim token...."
            presenter.sendTokenToServer()
        })
    }

    override fun tokenFetchFailure(error: String?) {
        this.runOnUiThread(Runnable {
            findViewById<TextView>(R.id.status).text = "NRP atau password tidak sesuai..."
        })
    }

    override fun userInfoFetchSuccess() {
        this.runOnUiThread(Runnable {
            findViewById<TextView>(R.id.status).text = "Selamat datang..."
            // Calling finish stops the back button on the main screen from returning here.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        })
    }

    override fun userInfoFetchFailure(error: String) {
        this.runOnUiThread(Runnable {
            findViewById<TextView>(R.id.status).text = "Gagal mendapatkan user info..."
        })
    }

    /**
     * This callback changes views directly, so it must be called on the main thread.
     */
    override fun fcmUpdated() {
        findViewById<TextView>(R.id.status).text = "Mendapatkan info user"
        presenter.loadUserData()
    }
}
