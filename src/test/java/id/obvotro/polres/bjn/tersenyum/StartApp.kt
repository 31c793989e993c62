/*
 * Walks the app as a user-less run. Starting from the launcher activity, it builds and sets up
 * each activity, gives it up to four seconds to start another, then saves its picture and texts.
 * It follows only the first activity each screen starts, and stops at the first screen that starts
 * none. PNGs go to the folder named by the shots.dir system property.
 */
package id.obvotro.polres.bjn.tersenyum

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test suite): starts the backend replacement, then
 * the manifest's launcher intent as Android does, and follows each screen the app opens, saving a
 * PNG of it in target/screens and printing its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // Started before any activity, so Constant picks up the backend URL when it is first read.
        println("Backend replacement: ${Backend.start()}")
        // Granted up front so screens that check location, camera, storage or audio permissions go
        // straight on.
        grantAllPermissions()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var n = 0
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = null
            try {
                // On timeout, waitFor's check throws IllegalStateException, which is caught below;
                // intent then stays null and the loop ends after this screen.
                waitFor(4000) { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
            } catch (e: IllegalStateException) {
                // no further screen
            }
            // Captured after the wait, so answers that arrived in those seconds appear. The
            // counter is incremented first, so the first file is "1-<ActivityName>.png".
            show(activity, ++n)
        }
    }

    private fun show(activity: Activity, n: Int) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("shots.dir"), "$n-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen $n: ${activity.javaClass.name} ($file)")
        texts(view).forEach { println("  $it") }
    }

    /**
     * Depth-first in child order. A hidden view contributes nothing, nor do its children. Buttons
     * and edit fields are TextViews, so their non-blank text is listed too.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
