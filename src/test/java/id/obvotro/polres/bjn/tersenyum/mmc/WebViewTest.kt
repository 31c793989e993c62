/*
 * Checks WebViewActivity in two ways. Opened from the main menu, it hides its toolbar and loads
 * the portal page. Opened directly with only a link, it shows the toolbar, and the home item
 * closes it.
 */
package id.obvotro.polres.bjn.tersenyum.mmc

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.absensi.rows
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.main.MainActivity
import id.obvotro.polres.bjn.tersenyum.nextActivity
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewTest {

    @Before
    fun setUp() {
        Backend.start()
        grantAllPermissions()
    }

    @Test
    fun mmcMenuShowsThePageWithoutToolbar() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = main.findViewById<RecyclerView>(R.id.recyclerView)
        // The test waits for the grid's seven entries before taking row 5, the sixth item, which
        // is the web entry.
        waitFor { menu.adapter?.itemCount == 7 }
        rows(menu)[5].performClick()
        val web = nextActivity(main, WebViewActivity::class.java)
        assertEquals(View.GONE, web.findViewById<View>(R.id.toolbar).visibility)
        assertEquals("https://portal.example/", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun withToolbarUpClosesIt() {
        // No has_toolbar extra is given, so the toolbar is expected to be visible.
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("link", "https://portal.example/")
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals(View.VISIBLE, web.findViewById<View>(R.id.toolbar).visibility)
        // Selecting the home item finishes the screen.
        shadowOf(web).clickMenuItem(android.R.id.home)
        assertTrue(web.isFinishing)
    }
}
