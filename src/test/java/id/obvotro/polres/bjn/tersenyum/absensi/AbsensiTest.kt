/*
 * Robolectric tests of the attendance screens against the local backend that setUp starts: the
 * history list, the new-absensi form, the face-photo rule and the QR screen. The camera app is
 * never run; takePhoto finds the capture request the form started, writes a JPEG at the
 * EXTRA_OUTPUT path and returns the result as the camera would. rows forces a layout so that
 * RecyclerView row views exist to be read. upload stores records over HTTP with the token that
 * signIn saved, so signIn must come before token() or upload.
 */
package id.obvotro.polres.bjn.tersenyum.absensi

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.FileImageDecoderShadow
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.nextActivity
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** A JPEG as a camera leaves it. */
fun writePhoto(file: File) {
    // parentFile is null for a bare name, and the call is then skipped; otherwise mkdirs creates
    // the folder the activity chose, which may not exist yet.
    file.parentFile?.mkdirs()
    // A plain 64×48 RGB image, which is enough for the form to have a readable photo file.
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
}

/** Answers the camera that [from] opened with a photo, as the camera app does. */
fun takePhoto(from: Activity, ok: Boolean = true) {
    // nextStartedActivityForResult takes the pending request off the queue, so each call answers
    // one camera launch; the !! fails the test if nothing was started.
    val camera = shadowOf(from).nextStartedActivityForResult!!
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
    // On cancel no file is written, so the form is left with no photo.
    if (ok) writePhoto(File(camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!))
    // The result carries no data intent, so the form has to read the photo from the path it passed
    // in the request.
    shadowOf(from).receiveResult(camera.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
}

/** The row views of a list, laid out. */
fun rows(list: RecyclerView): List<View> {
    // An exact 1080×20000 spec makes the list lay out many more rows than a phone screen holds,
    // because childCount counts only rows that are bound.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 20000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileImageDecoderShadow::class])
class AbsensiTest {

    @Before
    fun setUp() {
        Backend.start()
        grantAllPermissions()
    }

    /**
     * Reads the token saved by signIn; the !! throws if no one has signed in.
     */
    private fun token() = PrefManager.with(RuntimeEnvironment.getApplication()).token!!.accessToken!!

    /** Setup only: stores an absensi straight at the backend; answers its record. */
    private fun upload(status: String): JSONObject {
        val photo = File.createTempFile("face", ".jpg").also { writePhoto(it) }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("status", status).addFormDataPart("keterangan", "")
            .addFormDataPart("image", photo.name, RequestBody.create(MediaType.parse("image/jpeg"), photo)).build()
        val request = Request.Builder().url("${Backend.start()}/absensi/manual").post(body).header("Authorization", "Bearer ${token()}").build()
        // use closes the response; getJSONObject throws if the reply has no "data" object.
        OkHttpClient().newCall(request).execute().use { return JSONObject(it.body()!!.string()).getJSONObject("data") }
    }

    /**
     * Taps the FAB and picks item `which` of the dialog's list. In these tests index 0 starts the
     * Dinas Luar form with status "wfh" and index 2 opens the QR screen.
     */
    private fun choose(list: AbsensiActivity, which: Int) {
        list.findViewById<View>(R.id.fab).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // A null view is enough because the click listener is reached by position.
        dialog.listView.performItemClick(null, which, which.toLong())
    }

    private fun jenis(row: View) = row.findViewById<TextView>(R.id.jenis).text.toString()

    @Test
    fun historyAndNewAbsensiDinasLuar() {
        signIn()
        val list = Robolectric.buildActivity(AbsensiActivity::class.java).setup().get()
        // With no records the list shows its no-content layout.
        waitFor { list.findViewById<View>(R.id.layoutNoContent).visibility == View.VISIBLE }
        assertEquals("Belum ada absensi", list.findViewById<TextView>(R.id.textNoContent).text.toString())

        choose(list, 0)
        val started = shadowOf(list).nextStartedActivityForResult
        assertEquals("wfh", started.intent.getStringExtra("status"))
        // The form is built from the same intent the list started, so the "status" extra reaches
        // it.
        val form = Robolectric.buildActivity(NewAbsensiActivity::class.java, started.intent).setup().get()
        assertEquals("Dinas Luar", form.supportActionBar!!.subtitle)
        form.findViewById<ImageView>(R.id.image).performClick()
        takePhoto(form)
        form.findViewById<EditText>(R.id.keterangan).setText("Patroli pasar")
        form.findViewById<Button>(R.id.send).performClick()
        // The form finishes only after the upload, so the toast, the info text and the result code
        // can be checked after this.
        waitFor { form.isFinishing }
        assertEquals("Berhasil", ShadowToast.getTextOfLatestToast())
        assertTrue(form.findViewById<TextView>(R.id.info).text.startsWith("Mengunggah 100%"))
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)

        // The list gets RESULT_OK as it would when the form closes, and it then reloads its
        // history.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null)
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { recycler.adapter!!.itemCount == 1 && recycler.visibility == View.VISIBLE }
        // One "wfh" record, the only one of its day, is labelled "DINAS LUAR KANTOR - MASUK".
        assertEquals("DINAS LUAR KANTOR - MASUK", jenis(rows(recycler)[0]))
    }

    @Test
    fun facePhotoIsRequired() {
        signIn()
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), NewAbsensiActivity::class.java).putExtra("status", "wfho")
        val form = Robolectric.buildActivity(NewAbsensiActivity::class.java, intent).setup().get()
        assertEquals("Dinas Rumah (WFH)", form.supportActionBar!!.subtitle)
        // Each round, send without a photo is refused with the toast. takePhoto needs a pending
        // camera request, so the form must have asked for the camera again, and the cancelled
        // answer still leaves no photo for the next round.
        repeat(2) {
            form.findViewById<Button>(R.id.send).performClick()
            assertEquals("Gambar wajah wajib diisi", ShadowToast.getTextOfLatestToast())
            takePhoto(form, ok = false)
        }
        // Nothing was sent: the form stays open and no loading layout is shown.
        assertFalse(form.isFinishing)
        assertEquals(View.GONE, form.findViewById<View>(R.id.layoutLoading).visibility)
    }

    @Test
    fun historyIsNewestFirstPagedAndLabelledByStatus() {
        signIn()
        // Eleven records: the oldest "wfho", nine "wfh", then the newest "wfho".
        val first = upload("wfho")
        repeat(9) { upload("wfh") }
        upload("wfho")
        val list = Robolectric.buildActivity(AbsensiActivity::class.java).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        // The rows shown reach within the pagination threshold of the end, so the next page is asked for.
        waitFor { recycler.adapter!!.itemCount == 11 && recycler.adapter!!.getItemViewType(10) == recycler.adapter!!.getItemViewType(0) }
        val shown = rows(recycler)
        // Newest first: the last "wfho" is "Selesai", the "wfh" after it is "PULANG" and the
        // oldest "wfho" is "Mulai", so the label depends on the status and on where the record
        // falls.
        assertEquals("DINAS RUMAH (WFH) - Selesai", jenis(shown[0]))
        assertEquals("DINAS LUAR KANTOR - PULANG", jenis(shown[1]))
        val last = shown[10]
        assertEquals("DINAS RUMAH (WFH) - Mulai", jenis(last))
        // Characters 11 to 15 of a "YYYY-MM-DD HH:MM:SS" value are "HH:MM", which is the clock
        // time the row ends with.
        assertTrue(last.findViewById<TextView>(R.id.waktu).text.endsWith(first.getString("waktu").substring(11, 16)))
    }

    @Test
    fun qrScreenShowsCodeNameAndToday() {
        val user = signIn()
        val masuk = upload("wfh").getString("waktu")
        val list = Robolectric.buildActivity(AbsensiActivity::class.java).setup().get()
        choose(list, 2)
        val qr = nextActivity(list, ProsessAbsensiActivity::class.java)
        // "-" is the placeholder until the day's records arrive.
        waitFor { qr.findViewById<TextView>(R.id.masuk).text.toString() != "-" }
        // substring(11) keeps the full clock time, seconds included. pulang stays "-" because only
        // one record exists.
        assertEquals(masuk.substring(11), qr.findViewById<TextView>(R.id.masuk).text.toString())
        assertEquals("-", qr.findViewById<TextView>(R.id.pulang).text.toString())
        assertEquals(user.pemilik.nama, qr.findViewById<TextView>(R.id.nama).text.toString())
        assertEquals(user.pemilik.nrp, qr.findViewById<TextView>(R.id.nrp).text.toString())

        // The cast fails the test if the QR is not set as a BitmapDrawable.
        val bitmap = (qr.findViewById<ImageView>(R.id.qrView).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The image holds the code alone; without PURE_BARCODE the finder search misses some codes.
        val code = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text
        // Takes the access token's text before the first '.', decodes it as URL-safe Base64,
        // parses it as JSON and reads "jti".
        val jti = JSONObject(String(java.util.Base64.getUrlDecoder().decode(token().substringBefore('.')))).getString("jti")
        // Spaces are removed and the name is lower-cased, so "Ab Cd" becomes "abcd".
        val name = user.pemilik.nama.replace(" ", "").lowercase()
        // The whole code must be jti-nrp-name-digits. The digits, read as a Long, must not be
        // later than the current epoch milliseconds. If there is no match, !! throws; the message
        // shown for a failed check is the code itself.
        assertTrue(code, Regex("$jti-${user.pemilik.nrp}-$name-(\\d+)").matchEntire(code)!!.groupValues[1].toLong() <= System.currentTimeMillis())
        // The processing broadcast shows a new code.
        val shown = qr.findViewById<ImageView>(R.id.qrView).drawable
        qr.sendBroadcast(android.content.Intent("PROCESSABSENSI"))
        // !== compares references, so any new drawable object counts as a new code.
        waitFor { qr.findViewById<ImageView>(R.id.qrView).drawable !== shown }
    }
}
