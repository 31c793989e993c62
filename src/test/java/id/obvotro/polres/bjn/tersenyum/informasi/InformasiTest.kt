/*
 * Robolectric tests of the announcements list and of DetailInformasiActivity against the local
 * backend. The list shows one row per announcement, with an icon chosen by file type. The detail
 * screen takes a full item as JSON in "data" or an "id" to fetch. For a PDF it downloads the file
 * into the app's external Documents folder and passes it to PDFView, and it reuses a file already
 * there. A failed download shows an error, a new intent replaces the shown item, and an image can
 * be pinch-zoomed. The empty-list case runs a second backend process, and Constant.BASE_API is
 * pointed at it only inside try/finally.
 */
package id.obvotro.polres.bjn.tersenyum.informasi

import android.content.Intent
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.barteksc.pdfviewer.PDFView
import com.google.gson.Gson
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.absensi.rows
import id.obvotro.polres.bjn.tersenyum.api
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.models.OauthToken
import id.obvotro.polres.bjn.tersenyum.nextActivity
import id.obvotro.polres.bjn.tersenyum.replyWithoutDataIsReported
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.waitFor
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class InformasiTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.start()
        grantAllPermissions()
    }

    /**
     * The "backend.data" property names the seed JSON; the seed's files sit in "files" beside it.
     */
    private fun seedFile(name: String) = File(File(System.getProperty("backend.data")).parentFile, "files/$name")

    private fun open(extras: Intent.() -> Unit) =
        Robolectric.buildActivity(DetailInformasiActivity::class.java, Intent(app, DetailInformasiActivity::class.java).apply(extras)).setup().get()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The PDFView was handed the document: it opened the file and got as far as the renderer, which needs Android's natives. */
    private fun pdfViewOpenedDocument() = ShadowLog.getLogsForTag("PDFView").any { it.msg == "load pdf error" && it.throwable !is java.io.IOException }

    @Test
    fun announcementsListAndPdfDetail() {
        signIn()
        val list = Robolectric.buildActivity(InformasiActivity::class.java, Intent(app, InformasiActivity::class.java).putExtra("prevActivity", "MainActivity")).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        // The seed has two active announcements: an image first, then a PDF.
        waitFor { recycler.adapter!!.itemCount == 2 }
        val shown = rows(recycler)
        assertEquals("Poster hidup sehat", text(shown[0], R.id.informasi))
        assertTrue(text(shown[0], R.id.waktu).endsWith(app.getString(R.string.days_ago)))
        assertEquals(FontAwesome.Icon.faw_file_image1, (shown[0].findViewById<ImageView>(R.id.icon).drawable as IconicsDrawable).icon)
        assertEquals(FontAwesome.Icon.faw_file_pdf1, (shown[1].findViewById<ImageView>(R.id.icon).drawable as IconicsDrawable).icon)

        shown[1].performClick()
        val detail = nextActivity(list, DetailInformasiActivity::class.java)
        assertEquals("Jadwal pemeriksaan kesehatan berkala", detail.supportActionBar!!.subtitle)
        val pdfView = detail.findViewById<PDFView>(R.id.pdfView)
        waitFor { pdfView.visibility == View.VISIBLE && pdfViewOpenedDocument() }
        val file = File(detail.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "jadwal-pemeriksaan.pdf")
        // The downloaded file must match the seed file byte for byte.
        assertArrayEquals(seedFile("jadwal-pemeriksaan.pdf").readBytes(), file.readBytes())
        // After the download, the info text stays at its last progress of 100%.
        assertEquals("Sedang mengunduh\n100%", detail.findViewById<TextView>(R.id.info).text.toString())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.layoutLoading).visibility)
    }

    @Test
    fun pdfIsDownloadedOnceAndAFailedDownloadIsShown() {
        signIn()
        // The item fetched from the backend is passed whole as JSON in "data", so the screen does
        // not need to fetch it.
        val item = api("GET", "informasi-masyarakat/1", token = PrefManager.with(app).token!!.accessToken).getJSONObject("data")
        val first = open { putExtra("data", item.toString()) }
        waitFor { first.findViewById<View>(R.id.pdfView).visibility == View.VISIBLE }
        val file = File(first.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "jadwal-pemeriksaan.pdf")
        // The saved PDF is overwritten with different content, so a second download would show up
        // as changed bytes.
        file.writeText("kept")
        // Clearing the log makes pdfViewOpenedDocument see only the second screen's attempt.
        ShadowLog.clear()

        val second = open { putExtra("data", item.toString()) }
        // The PDF view is visible at once with no loading, and the file still reads "kept", so an
        // existing file is opened, not downloaded again.
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.pdfView).visibility)
        assertEquals(View.GONE, second.findViewById<View>(R.id.layoutLoading).visibility)
        waitFor { pdfViewOpenedDocument() }
        assertEquals("kept", file.readText())

        // The file name is pointed at one the backend does not have, so the download fails.
        item.put("file", item.getString("file").replace("jadwal-pemeriksaan", "tidak-ada"))
        val third = open { putExtra("data", item.toString()) }
        waitFor { text(third.window.decorView, R.id.info) == "GAGAL Menampilkan data" }
        // The failed download leaves no file behind.
        assertFalse(File(file.parentFile, "tidak-ada.pdf").exists())
    }

    @Test
    fun newIntentsReplaceTheShownItem() {
        signIn()
        // A second id while the first is loading: no wait dialog is left up.
        val detail = Robolectric.buildActivity(DetailInformasiActivity::class.java, Intent(app, DetailInformasiActivity::class.java).putExtra("id", 2)).create()
        detail.newIntent(Intent(app, DetailInformasiActivity::class.java).putExtra("id", 2))
        val image = detail.get().findViewById<ImageView>(R.id.imageView)
        waitFor { image.visibility == View.VISIBLE && ShadowDialog.getShownDialogs().none { it.isShowing } }

        // An image, then a PDF already downloaded: the PDF takes the image's place.
        File(detail.get().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "jadwal-pemeriksaan.pdf").apply { parentFile!!.mkdirs() }.writeBytes(seedFile("jadwal-pemeriksaan.pdf").readBytes())
        val pdf = api("GET", "informasi-masyarakat/1", token = PrefManager.with(app).token!!.accessToken).getJSONObject("data")
        detail.newIntent(Intent(app, DetailInformasiActivity::class.java).putExtra("data", pdf.toString()))
        // Both visibilities change as soon as newIntent returns, with no waiting.
        assertEquals(View.GONE, image.visibility)
        assertEquals(View.VISIBLE, detail.get().findViewById<View>(R.id.pdfView).visibility)
    }

    @Test
    fun aListReplyWithoutDataIsReported() {
        replyWithoutDataIsReported(InformasiActivity::class.java)
    }

    private fun touch(action: Int, vararg xs: Float): MotionEvent {
        // Each x value becomes one finger with pointer id equal to its index, and all fingers sit
        // at y = 200.
        val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 200f; pressure = 1f; size = 1f } }
        return MotionEvent.obtain(0, 0, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun detailByIdShowsTheImageWithPinchZoom() {
        signIn()
        val detail = open { putExtra("id", 2) }
        val image = detail.findViewById<ImageView>(R.id.imageView)
        waitFor { image.visibility == View.VISIBLE }
        assertEquals("Poster hidup sehat", detail.supportActionBar!!.subtitle)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.pdfView).visibility)

        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200f))
        // POINTER_DOWN with index 1 shifted into the action adds the second finger.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200f, 700f))
        // The span grows from 500 px (200 to 700) to 950 px (50 to 1000) after 5 steps, and the
        // image scale must pass 1.2.
        for (step in 1..5) image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200f - step * 30, 700f + step * 60))
        assertTrue(image.scaleX > 1.2f)
    }

    @Test
    fun noActiveAnnouncementsShowsBelumAdaInformasi() {
        // A second backend replacement, seeded without announcements, answers the list with 204.
        val data = File.createTempFile("data", ".json")
        // A copy of the seed with an empty "pengumuman" list.
        data.writeText(JSONObject(File(System.getProperty("backend.data")).readText()).put("pengumuman", JSONArray()).toString())
        // Binding port 0 and closing the socket gets a port that is free at that moment for the
        // new process.
        val port = ServerSocket(0).use { it.localPort }
        val process = Backend.launch(port, data.path)
        val saved = Constant.BASE_API
        try {
            // The process prints a line starting with READY once it serves; before that, requests
            // would fail.
            check(process.inputStream.bufferedReader().readLine().startsWith("READY"))
            // The app reads its API address from Constant.BASE_API, so this points it at the
            // second backend. The finally block restores the address and stops the process, so
            // later tests still reach the main backend.
            Constant.BASE_API = "http://127.0.0.1:$port/api"
            fun post(path: String, vararg form: Pair<String, String>) = OkHttpClient().newCall(Request.Builder().url("${Constant.BASE_API}/$path")
                .post(FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()).build()).execute().use { it.body()!!.string() }
            // Registers and signs in on the second backend, and stores its token for the app to
            // use.
            post("user/register", "nrp" to "81010101", "password" to "rahasia", "no_telp" to "081234567890", "alamat" to "Jl. Veteran 1")
            PrefManager.with(app).token = Gson().fromJson(post("user/auth", "username" to "81010101", "password" to "rahasia", "grant_type" to "password"), OauthToken::class.java)
            val list = Robolectric.buildActivity(InformasiActivity::class.java).setup().get()
            waitFor { list.findViewById<View>(R.id.layoutNoContent).visibility == View.VISIBLE }
            assertEquals("Belum ada informasi", text(list.window.decorView, R.id.textNoContent))
            assertEquals(View.GONE, list.findViewById<View>(R.id.recyclerView).visibility)
        } finally {
            Constant.BASE_API = saved
            process.destroy()
        }
    }
}
