/*
 * Shows a full-screen WebView that loads a bundled video-call page and hands it the call's user
 * values and whether the call was accepted. Extras from the intent's "data" bundle are copied into
 * the four fields in onNewIntent, which onCreate also calls with the launching intent. initWebView
 * then configures and loads the page, and after loading it pushes the fields into the page's
 * setUserData function. The page calls back through the object registered as "Android".
 */
package id.obvotro.polres.bjn.tersenyum.vcwebview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.CallNotificationService

import org.json.JSONObject

class VCWebviewActivity : AppCompatActivity() {
    private var fromUser : String? = null
    private var toUser : String? = null
    private var from : String? = null
    private var answer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base_web_view)
        findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE

        // Routing the launching intent through onNewIntent means a first launch and a later intent
        // both go through the same parse-and-reload steps.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Without a "data" extra this empty bundle makes every getString return null, so the three
        // strings stay null and answer becomes false.
        var data = Bundle()

        if (intent.hasExtra("data"))
            data = intent.getBundleExtra("data")

        fromUser = data.getString("from_user")
        toUser = data.getString("to_user")
        from = data.getString("from")
        // answer is true only for the exact action "accept"; a missing action fails the null
        // check.
        answer = data.getString(CallNotificationService.ACTION) != null && data.getString(CallNotificationService.ACTION) == "accept"

        initWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView() {
        val webSettings: WebSettings = findViewById<WebView>(R.id.webView).settings

        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.javaScriptEnabled = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true

        // Page scripts reach WebAppInterface as window.Android; only its @JavascriptInterface
        // methods are callable.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this), "Android")

        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.d("Videocall WebView", consoleMessage?.message() ?: "")
                return super.onConsoleMessage(consoleMessage)
            }
        }

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // The call waits for the page to finish loading so that setUserData is defined; a null
            // field reaches it as the text "null", since toString on null gives "null".
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Values are quoted as JS string literals so they cannot break out of the call
                findViewById<WebView>(R.id.webView).loadUrl("javascript:setUserData(" + JSONObject.quote(from.toString()) + ", " + JSONObject.quote(fromUser.toString()) + ", " + JSONObject.quote(toUser.toString()) + ", "+ answer +")")
            }
        }

        // The page is read from the app's assets folder under videocall.
        findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/videocall/index.html")
    }

    /**
     * finishActivity casts mContext to Activity, so the object must be built with an Activity, as
     * initWebView does.
     */
    class WebAppInterface(private val mContext: Context) {

        @JavascriptInterface
        fun finishActivity(){
            (mContext as Activity).finish()
        }

        @JavascriptInterface
        fun stopService() {
            mContext.stopService(Intent(mContext, CallNotificationService::class.java))
        }

        @JavascriptInterface
        fun console(console: String) {
            Log.e("WebAppInterface", console)
        }
    }
}
