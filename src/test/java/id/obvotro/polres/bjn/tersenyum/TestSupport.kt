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
 * and points the app at it through the tersenyum.api and tersenyum.chat settings, before Constant
 * is first read.
 */
object Backend {
    fun start(): String {
        System.getProperty("tersenyum.api")?.let { return it }
        val port = ServerSocket(0).use { it.localPort }
        val process = launch(port, System.getProperty("backend.data"))
        val out = process.inputStream.bufferedReader()
        val ready = out.readLine() ?: ""
        check(ready.startsWith("READY")) { "backend did not start" }
        System.setProperty("tersenyum.chat", "http://127.0.0.1:${ready.substringAfter(" chat ")}")
        thread(isDaemon = true) { out.forEachLine { println("[backend] $it") } }
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val url = "http://127.0.0.1:$port/api"
        System.setProperty("tersenyum.api", url)
        return url
    }

    /** Starts a backend replacement on [port] seeded from [data]; it prints a READY line once it answers. */
    fun launch(port: Int, data: String): Process {
        // The chat port is asked for too: the next port up may be held by a connection.
        val chatPort = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        return ProcessBuilder(java, "-cp", System.getProperty("backend.classpath"),
            "backend.BackendServer", port.toString(), data, chatPort.toString())
            .redirectErrorStream(true).start()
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

/** Lets the network threads answer for a while ([rounds] of 20 ms). */
fun settle(rounds: Int = 50) = repeat(rounds) { waitFor { true }; Thread.sleep(20) }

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

/** Calls the backend replacement directly (test setup only), answering the parsed JSON body. */
fun api(method: String, path: String, form: Map<String, String> = emptyMap(), token: String? = null): org.json.JSONObject {
    val body = okhttp3.FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
    val request = okhttp3.Request.Builder().url("${Backend.start()}/$path")
        .method(method, if (method == "GET") null else body)
        .apply { if (token != null) header("Authorization", "Bearer $token") }.build()
    okhttp3.OkHttpClient().newCall(request).execute().use {
        val text = it.body()!!.string()
        return org.json.JSONObject(if (text.isEmpty()) "{}" else text)
    }
}

private var accounts = 0

/** Registers a fresh account, so that a test may change it freely; answers its NRP. */
fun newAccount(password: String = "rahasia"): String {
    val nrp = "7${System.nanoTime() % 10000000}${accounts++}".padEnd(8, '0')
    api("POST", "user/register", mapOf("nrp" to nrp, "password" to password, "no_telp" to "081234567890", "alamat" to "Jl. Veteran 1"))
    return nrp
}

/** Stores a signed-in session for [nrp] as the login job leaves it: token and user info. */
fun signIn(nrp: String = newAccount(), password: String = "rahasia"): id.obvotro.polres.bjn.tersenyum.models.UserInfo {
    val gson = com.google.gson.Gson()
    val token = gson.fromJson(api("POST", "user/auth", mapOf("username" to nrp, "password" to password, "grant_type" to "password")).toString(),
        id.obvotro.polres.bjn.tersenyum.models.OauthToken::class.java)
    val user = gson.fromJson(api("GET", "user", token = token.accessToken).getString("data"), id.obvotro.polres.bjn.tersenyum.models.UserInfo::class.java)
    val prefs = id.obvotro.polres.bjn.tersenyum.etc.PrefManager.with(RuntimeEnvironment.getApplication())
    prefs.token = token
    prefs.userInfo = user
    return user
}

/** Opens [screen] against a server that answers every request with an empty JSON object, and waits for the screen to report it. */
fun <T : Activity> replyWithoutDataIsReported(screen: Class<T>) {
    signIn()
    val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { ex -> ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("{}".toByteArray()) } }
    server.start()
    val constant = id.obvotro.polres.bjn.tersenyum.etc.Constant
    val saved = constant.BASE_API to constant.KEGIATAN
    try {
        constant.BASE_API = "http://127.0.0.1:${server.address.port}/api"
        constant.KEGIATAN = "${constant.BASE_API}/kegiatan"
        Robolectric.buildActivity(screen).setup()
        waitFor { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Terjadi kesalahan" }
    } finally {
        constant.BASE_API = saved.first
        constant.KEGIATAN = saved.second
        server.stop(0)
    }
}
