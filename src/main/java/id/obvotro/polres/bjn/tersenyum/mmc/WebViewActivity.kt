/*
 * A single WebView screen with JavaScript on. Its plain WebViewClient keeps link navigation inside
 * the view instead of handing it to another app.
 */
package id.obvotro.polres.bjn.tersenyum.mmc

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import id.obvotro.polres.bjn.tersenyum.R

/**
 * Shows the page of the "link" extra; "has_toolbar" false hides the toolbar.
 */
class WebViewActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_web_view)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The extra defaults to true, so callers that omit it get the toolbar with its Up button.
        if (intent.getBooleanExtra("has_toolbar", true)) {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            toolbar.visibility = View.GONE
        }
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("link") ?: "")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            // The Up press is consumed here and the activity closes; other items fall through to
            // the default handling.
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
