/*
 * Robolectric tests of the kesehatan report screens, together with helpers that the other suites
 * import: a JPEG writer, the stored access token, a direct multipart upload to the test backend, a
 * simulated GPS fix, and a row lookup for RecyclerViews. The tests seed reports through upload,
 * drive the list, add and detail activities, and compare what they show with what the backend
 * stores, read back through api. The list test covers the empty state, refresh, paging with a
 * single page-two request, and the reload after an add. The other tests cover form checks and a
 * backend refusal, the symptom checkboxes, comments, and a comment whose reply lands during a
 * refresh.
 */
package id.obvotro.polres.bjn.tersenyum.kesehatan

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputLayout
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.FileImageDecoderShadow
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.api
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.kegiatan.KegiatanItem
import id.obvotro.polres.bjn.tersenyum.kegiatan.detail.AdapterKomentar
import id.obvotro.polres.bjn.tersenyum.replyWithoutDataIsReported
import id.obvotro.polres.bjn.tersenyum.settle
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.waitFor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO

/** A small real JPEG, as a camera or gallery would leave it. */
internal fun jpeg(file: File = File.createTempFile("photo", ".jpg")): File {
    // Parent directories are created because the caller may pass a path that does not exist yet,
    // such as the camera output path in the add test.
    file.parentFile.mkdirs()
    // A new BufferedImage has all-zero pixels, so this writes a black 64x48 RGB picture encoded as
    // JPEG by ImageIO.
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
    return file
}

/**
 * This fails with a null-pointer exception when no one is signed in, because the stored token is
 * asserted non-null.
 */
internal fun token() = PrefManager.with(RuntimeEnvironment.getApplication()).token!!.accessToken

/** A multipart POST to the backend replacement with a photo in [fileField] (test setup only). */
internal fun upload(path: String, fields: Map<String, String>, fileField: String): JSONObject {
    // Text fields become plain form parts, and the photo becomes a file part named photo.jpg with
    // type image/jpeg.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
        fields.forEach { (k, v) -> addFormDataPart(k, v) }
        addFormDataPart(fileField, "photo.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg()))
    }.build()
    // The URL is built from the value Backend.start() returns, and the request carries the
    // signed-in user's bearer token.
    val request = Request.Builder().url("${Backend.start()}/$path").post(body).header("Authorization", "Bearer ${token()}").build()
    // use closes the response. The whole body is parsed as one JSON object, so a reply that is not
    // JSON throws a JSONException.
    OkHttpClient().newCall(request).execute().use { return JSONObject(it.body()!!.string()) }
}

internal fun setLocation(lat: Double, lng: Double) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    // The fix is fed to the shadow LocationManager as a GPS update. The add tests later find these
    // coordinates in the stored record or on the form.
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    })
}

/** The row view at [position], after the list has been laid out. */
internal fun row(list: RecyclerView, position: Int): View {
    var view: View? = null
    waitFor {
        // RecyclerView only creates view holders during layout, so each poll measures the list
        // 1080 px wide with up to 20000 px of height and lays it out. The poll repeats until the
        // position has a holder, so it also waits for the data to arrive.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        view = list.findViewHolderForAdapterPosition(position)?.itemView
        view != null
    }
    return view!!
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileImageDecoderShadow::class])
class KesehatanTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.start()
        grantAllPermissions()
    }

    /**
     * Each flag name is sent with the value "1". Flags left out show up unchecked in the detail
     * test.
     */
    private fun report(keluhan: String, vararg flags: String) =
        upload("laporan-kesehatan", mapOf("keluhan_lain" to keluhan, "lat" to "-7.1", "lng" to "111.8") + flags.map { it to "1" }, "foto")
            .getJSONObject("data").getInt("id")

    @Test
    fun listIsPagedRefreshedAndReloadedAfterAdd() {
        signIn()
        val list = Robolectric.buildActivity(KesehatanActivity::class.java,
            Intent(app, KesehatanActivity::class.java).putExtra("prevActivity", "MainActivity")).setup().get()
        waitFor { list.findViewById<View>(R.id.layoutNoContent).visibility == View.VISIBLE }
        assertEquals("Belum ada laporan kesehatan", list.findViewById<TextView>(R.id.textNoContent).text.toString())
        // A pull to refresh that again finds nothing stops the spinner.
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The spinner is set by hand, so the test can see onRefresh turn it off even when nothing
        // is found.
        swipe.isRefreshing = true
        list.onRefresh()
        waitFor { list.findViewById<View>(R.id.layoutNoContent).visibility == View.VISIBLE }
        assertFalse(swipe.isRefreshing)

        // Twelve reports make a first page of ten and a second page of two.
        repeat(12) { report("Keluhan $it") }
        list.onRefresh()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recycler.adapter as KesehatanAdapter
        waitFor { adapter.items.size >= 10 }
        assertEquals(View.VISIBLE, recycler.visibility)
        // The list is newest first, so Keluhan 11 heads it.
        assertEquals("Keluhan 11", adapter.items[0].keluhanLain)
        // Rows show the creation date as dd MMMM yyyy in the default locale. That is today's date,
        // since the reports were just made.
        assertEquals(SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(Date()),
            row(recycler, 0).findViewById<TextView>(R.id.text).text.toString())
        recycler.scrollToPosition(9)
        // Idling lets the scroll to the last loaded row start the page-two request.
        shadowOf(Looper.getMainLooper()).idle()
        // A second scroll to the end while that page is on its way asks for nothing more.
        recycler.scrollBy(0, -1)
        waitFor { adapter.items.size >= 12 && !adapter.isLoading }
        // settle(25) gives a duplicate request time to land before the count. Exactly 12 items,
        // with Keluhan 0 last, then shows that page two was loaded once.
        settle(25)
        assertEquals(12, adapter.items.size)
        assertEquals("Keluhan 0", adapter.items[11].keluhanLain)

        list.findViewById<View>(R.id.fab).performClick()
        val add = shadowOf(list).nextStartedActivityForResult
        assertEquals(TambahKesehatanActivity::class.java.name, add.intent.component!!.className)
        report("Laporan baru")
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, null)
        waitFor { adapter.items[0].keluhanLain == "Laporan baru" }
        // Thirteen reports now exist, but after the reload only the first page of ten is held.
        assertEquals(10, adapter.items.size)
    }

    @Test
    fun aListReplyWithoutDataIsReported() {
        replyWithoutDataIsReported(KesehatanActivity::class.java)
    }

    @Test
    fun addSendsPhotoSymptomsAndLocationAndShowsRefusals() {
        signIn()
        setLocation(-7.15, 111.88)
        val add = Robolectric.buildActivity(TambahKesehatanActivity::class.java,
            Intent(app, TambahKesehatanActivity::class.java).putExtra("prevActivity", "KesehatanActivity")).setup().get()
        add.findViewById<View>(R.id.image).performClick()
        // Tapping the image starts ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT file URI. The test
        // writes a JPEG to that path, as the camera would, and returns RESULT_OK, after which
        // mFile is set.
        val camera = shadowOf(add).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        jpeg(File(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!))
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null)
        assertNotNull(add.mFile)
        val keluhan = add.findViewById<EditText>(R.id.keluhan)
        val send = add.findViewById<View>(R.id.send)
        val loading = add.findViewById<View>(R.id.layoutLoading)

        // "ada" fails the local check. The error sits on the EditText itself, and no upload
        // starts, since the loading layout stays hidden.
        keluhan.setText("ada")
        send.performClick()
        assertEquals("Keluhan wajib diisi. Jika tidak ada keluhan isikan tidak ada", keluhan.error)
        assertEquals(View.GONE, loading.visibility)

        // Blank padding passes the field's length check but not the backend's: the 422 lands on layout_keluhan.
        keluhan.setText("    x")
        send.performClick()
        val layout = add.findViewById<TextInputLayout>(R.id.layout_keluhan)
        waitFor { layout.error != null }
        // The backend's message matches the local one, but it is shown on the TextInputLayout
        // rather than on the EditText, and the form stays open.
        assertEquals("Keluhan wajib diisi. Jika tidak ada keluhan isikan tidak ada", layout.error.toString())
        assertEquals(View.GONE, loading.visibility)
        assertFalse(add.isFinishing)

        keluhan.setText("Demam dan batuk sejak kemarin")
        add.findViewById<CheckBox>(R.id.demam).isChecked = true
        add.findViewById<CheckBox>(R.id.sulitNafas).isChecked = true
        send.performClick()
        waitFor { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // A successful send finishes the form with RESULT_OK and the success toast.
        assertEquals("Laporan berhasil dikirim", ShadowToast.getTextOfLatestToast())
        val stored = api("GET", "laporan-kesehatan", token = token()).getJSONArray("data")
        assertEquals(1, stored.length())
        with(stored.getJSONObject(0)) {
            assertEquals("Demam dan batuk sejak kemarin", getString("keluhan_lain"))
            // Only demam_panas and sulit_nafas are 1, matching the two ticked boxes demam and
            // sulitNafas. Every other flag is stored as 0.
            assertEquals(listOf(1, 0, 0, 0, 0, 1), listOf("demam_panas", "batuk", "bersin", "sakit_tenggorokan", "diare", "sulit_nafas").map { getInt(it) })
            assertEquals(-7.15, getDouble("lat"), 1e-9)
            assertEquals(111.88, getDouble("lng"), 1e-9)
            assertTrue(getString("foto").endsWith(".jpg"))
        }
    }

    @Test
    fun detailShowsReportAndTakesComments() {
        signIn()
        // The report is seeded with the batuk and bersin flags set.
        val id = report("Batuk kering", "batuk", "bersin")
        val detail = Robolectric.buildActivity(DetailKesehatanActivity::class.java,
            Intent(app, DetailKesehatanActivity::class.java).putExtra("id", id)).setup().get()
        val recycler = detail.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (recycler.adapter as? AdapterKomentar)?.items?.isNotEmpty() == true }
        val adapter = recycler.adapter as AdapterKomentar
        assertEquals("Batuk kering", detail.findViewById<TextView>(R.id.keterangan).text.toString())
        assertEquals(SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(Date()),
            detail.findViewById<TextView>(R.id.waktu).text.toString().substringBeforeLast(' '))
        // This checkbox order differs from the flag list: bersin comes last, so the two ticked
        // boxes are index 1 (batuk) and index 5 (bersin).
        assertEquals(listOf(false, true, false, false, false, true),
            listOf(R.id.demam, R.id.batuk, R.id.sakitTenggorokan, R.id.diare, R.id.sulitNafas, R.id.bersin).map { detail.findViewById<CheckBox>(it).isChecked })
        assertEquals(listOf<Any>("Belum ada komentar"), adapter.items)

        detail.findViewById<ImageView>(R.id.image).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.imageView))
        ShadowDialog.getLatestDialog().dismiss()

        val pesan = detail.findViewById<EditText>(R.id.pesan)
        // "pendek" has 6 characters, fewer than the 8 the field requires. So only an error is set,
        // and the adapter keeps its single placeholder string.
        pesan.setText("pendek")
        detail.findViewById<View>(R.id.chatSendButton).performClick()
        assertEquals("Pesan minimal 8 karakter", pesan.error)
        assertEquals(1, adapter.items.size)

        pesan.setText("Semoga lekas sembuh")
        detail.findViewById<View>(R.id.chatSendButton).performClick()
        // The comment is shown at once, replacing the placeholder before the reply arrives. The
        // reply then adds the end marker.
        assertEquals("Semoga lekas sembuh", (adapter.items[0] as KegiatanItem.Komentar).komentar)
        waitFor { adapter.items.size == 2 }
        assertEquals("Semua komentar telah di tampilkan", adapter.items[1])
        assertEquals("Komentar berhasil ditambah", ShadowToast.getTextOfLatestToast())
        val stored = api("GET", "laporan-kesehatan/$id/komentar", token = token()).getJSONArray("data")
        assertEquals("Semoga lekas sembuh", stored.getJSONObject(0).getString("komentar"))
        assertNull(pesan.error)

        // Blank padding passes the field's length check but not the backend's: the shown comment is taken back.
        pesan.setText("       x")
        detail.findViewById<View>(R.id.chatSendButton).performClick()
        // Here a refusal shows the fixed "Komentar gagal ditambah" toast, not the backend's
        // message, and the list goes back to the stored comment and the end marker.
        waitFor { ShadowToast.getTextOfLatestToast() == "Komentar gagal ditambah" }
        assertEquals(listOf("Semoga lekas sembuh", "Semua komentar telah di tampilkan"), adapter.items.map { (it as? KegiatanItem.Komentar)?.komentar ?: it })
    }

    @Test
    fun commentAnsweredDuringARefreshIsShown() {
        signIn()
        val id = report("Pusing sejak pagi")
        val detail = Robolectric.buildActivity(DetailKesehatanActivity::class.java,
            Intent(app, DetailKesehatanActivity::class.java).putExtra("id", id)).setup().get()
        val recycler = detail.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (recycler.adapter as? AdapterKomentar)?.items?.isNotEmpty() == true }
        detail.findViewById<EditText>(R.id.pesan).setText("Semoga lekas sembuh")
        // The click starts the post, and the test does not wait for its reply here.
        detail.findViewById<View>(R.id.chatSendButton).performClick()
        // The reply to the comment is handled after the pull to refresh below has begun.
        while (api("GET", "laporan-kesehatan/$id/komentar", token = token()).getJSONArray("data").length() == 0) Thread.sleep(20)
        detail.onRefresh()
        waitFor { ShadowToast.getTextOfLatestToast() == "Komentar berhasil ditambah" }
        // The final list must hold the comment exactly once, plus the end marker, after both the
        // refresh and the late reply have been handled.
        waitFor { (recycler.adapter as AdapterKomentar).items.map { (it as? KegiatanItem.Komentar)?.komentar ?: it } == listOf("Semoga lekas sembuh", "Semua komentar telah di tampilkan") }
    }
}
