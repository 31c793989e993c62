package id.obvotro.polres.bjn.tersenyum

import android.Manifest
import android.app.Activity
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * Starts the backend replacement (stubs/backend) once per test JVM as its own process on loopback
 * and points the app at it through the tersenyum.api setting, before Constant is first read.
 */
object Backend {
    fun start(): String {
        System.getProperty("tersenyum.api")?.let { return it }
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-cp", System.getProperty("backend.classpath"),
            "backend.BackendServer", port.toString(), System.getProperty("backend.data"))
            .redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader()
        check(out.readLine()?.startsWith("READY") == true) { "backend did not start" }
        thread(isDaemon = true) { out.forEachLine { println("[backend] $it") } }
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val url = "http://127.0.0.1:$port/api"
        System.setProperty("tersenyum.api", url)
        return url
    }
}

/** Runs the main looper until [done] holds, while the network threads answer. */
fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun grantAllPermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
}

/** Waits for the activity that [from] starts next and brings it up. */
fun <T : Activity> nextActivity(from: Activity, type: Class<T>): T {
    var started: android.content.Intent? = null
    waitFor { started = shadowOf(from).nextStartedActivity; started != null }
    check(started!!.component!!.className == type.name) { "started ${started!!.component}" }
    return Robolectric.buildActivity(type, started).setup().get()
}
