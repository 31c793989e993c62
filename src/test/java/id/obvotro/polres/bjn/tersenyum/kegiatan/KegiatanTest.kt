/*
 * Robolectric tests of the kegiatan screens against the test backend: the paged list, the add form
 * with its checks, the detail page with its comment thread, and one date helper. Records and
 * comments are created straight through the backend with upload and api, so each test decides what
 * the screens will load. The tests then drive the activities and check their views, adapters,
 * toasts and started intents. Loads finish asynchronously, so checks on loaded content are wrapped
 * in waitFor. Paging state is read from the adapters directly: items, isLoading, and the marker
 * strings that end the comment list.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.schibstedspain.leku.LocationPickerActivity
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.api
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.kegiatan.detail.AdapterKomentar
import id.obvotro.polres.bjn.tersenyum.kegiatan.detail.DetailKegiatanActivity
import id.obvotro.polres.bjn.tersenyum.kegiatan.list.KegiatanActivity
import id.obvotro.polres.bjn.tersenyum.kegiatan.list.KegiatanAdapter
import id.obvotro.polres.bjn.tersenyum.kegiatan.tambah.TambahKegiatanActivity
import id.obvotro.polres.bjn.tersenyum.FileImageDecoderShadow
import id.obvotro.polres.bjn.tersenyum.kesehatan.jpeg
import id.obvotro.polres.bjn.tersenyum.kesehatan.row
import id.obvotro.polres.bjn.tersenyum.kesehatan.setLocation
import id.obvotro.polres.bjn.tersenyum.kesehatan.token
import id.obvotro.polres.bjn.tersenyum.kesehatan.upload
import id.obvotro.polres.bjn.tersenyum.replyWithoutDataIsReported
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.angmarch.views.NiceSpinner
import org.junit.Assert.assertEquals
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

/**
 * The custom FileImageDecoderShadow is installed for every test in this class, alongside the
 * default Robolectric shadows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileImageDecoderShadow::class])
class KegiatanTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Backend.start()
        grantAllPermissions()
    }

    /**
     * This creates one kegiatan through the backend, with a JPEG in the dokumentasi field, and
     * returns its id. id_jenis 1 is what the list later shows as "Patroli Dialogis", and kuat_pers
     * 4 is what the detail renders as "4 Personil".
     */
    private fun kegiatan(judul: String) = upload("kegiatan", mapOf("judul" to judul, "id_jenis" to "1", "kuat_pers" to "4",
        "hasil" to "Situasi aman terkendali", "lat" to "-7.15", "lng" to "111.88"), "dokumentasi").getJSONObject("data").getInt("id")

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun listIsPagedNewestFirstAndReloadedAfterAdd() {
        val user = signIn()
        val list = Robolectric.buildActivity(KegiatanActivity::class.java,
            Intent(app, KegiatanActivity::class.java).putExtra("prevActivity", "MainActivity")).setup().get()
        // A fresh backend has no kegiatan, so the first load ends on the empty-state layout.
        waitFor { list.findViewById<View>(R.id.layoutNoContent).visibility == View.VISIBLE }

        // Eleven records make a first page of ten plus one more, so seeing them all needs a second
        // page.
        repeat(11) { kegiatan("Kegiatan $it") }
        list.onRefresh()
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recycler.adapter as KegiatanAdapter
        waitFor { adapter.items.size >= 10 }
        assertEquals(View.GONE, list.findViewById<View>(R.id.layoutNoContent).visibility)
        // The list is newest first, so the last record created, Kegiatan 10, heads it.
        assertEquals("Kegiatan 10", adapter.items[0].judul)
        val first = row(recycler, 0)
        // The row was created moments ago, so waktu shows the just_now string. The sender line is
        // the owner's nama followed by " - -".
        assertEquals(listOf("Kegiatan 10", "Patroli Dialogis", "Situasi aman terkendali", app.getString(R.string.just_now), "${user.pemilik.nama} - -"),
            listOf(R.id.judul, R.id.jenis, R.id.keterangan, R.id.waktu, R.id.pengirim).map { first.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, first.findViewById<ImageView>(R.id.image).visibility)
        // Scrolling to the last loaded row asks for the next page. The wait also needs isLoading
        // false, so the check runs after the append is done.
        recycler.scrollToPosition(9)
        waitFor { adapter.items.size == 11 && !adapter.isLoading }
        // The oldest record, Kegiatan 0, is the single item of page two, at index 10.
        assertEquals("Kegiatan 0", adapter.items[10].judul)

        list.findViewById<View>(R.id.fab).performClick()
        val add = shadowOf(list).nextStartedActivityForResult
        // The FAB opens the add form for a result. The test adds a record behind the screen and
        // feeds RESULT_OK back, and that makes the list reload from page one.
        assertEquals(TambahKegiatanActivity::class.java.name, add.intent.component!!.className)
        kegiatan("Kegiatan baru")
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, null)
        waitFor { adapter.items[0].judul == "Kegiatan baru" }
        // After the reload the list holds only the first page of ten, although twelve records are
        // now stored.
        assertEquals(10, adapter.items.size)
    }

    @Test
    fun aListReplyWithoutDataIsReported() {
        replyWithoutDataIsReported(KegiatanActivity::class.java)
    }

    @Test
    fun sharedTextOrImageOpensTheForm() {
        signIn()
        val share = Intent(app, TambahKegiatanActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "Patroli pasar")
        // A share with only EXTRA_TEXT is built just to see that setup completes.
        Robolectric.buildActivity(TambahKegiatanActivity::class.java, share).setup()
        val photo = Uri.parse("content://media/external/images/media/12")
        // The content URI is registered with the shadow ContentResolver, so reading it yields the
        // JPEG bytes. The same share with EXTRA_STREAM must end with a drawable in the dokumentasi
        // view.
        shadowOf(app.contentResolver).registerInputStream(photo, jpeg().inputStream())
        val add = Robolectric.buildActivity(TambahKegiatanActivity::class.java, Intent(share).putExtra(Intent.EXTRA_STREAM, photo)).setup().get()
        assertNotNull(add.findViewById<ImageView>(R.id.dokumentasi).drawable)
    }

    @Test
    fun addChecksEachFieldThenUploads() {
        val user = signIn()
        // This simulated fix is what the location picker returns below, shown as "-7.2, 111.9".
        setLocation(-7.2, 111.9)
        val add = Robolectric.buildActivity(TambahKegiatanActivity::class.java,
            Intent(app, TambahKegiatanActivity::class.java).putExtra("prevActivity", "KegiatanActivity")).setup().get()
        val spinner = add.findViewById<NiceSpinner>(R.id.spinnerJenis)
        // The spinner fills asynchronously, and its first text is the placeholder prompt.
        waitFor { spinner.text.isNotEmpty() }
        assertEquals("-- Pilih Jenis Kegiatan --", spinner.text.toString())
        val judul = add.findViewById<EditText>(R.id.kegiatan)
        val kuatPers = add.findViewById<EditText>(R.id.kuatPers)
        val hasil = add.findViewById<EditText>(R.id.hasil)
        val loading = add.findViewById<View>(R.id.layoutLoading)
        val send = { add.findViewById<View>(R.id.btnSend).performClick() }
        judul.setText("Patroli pasar")
        kuatPers.setText("6")
        hasil.setText("Pasar aman dan tertib")

        // The checks run in a fixed order: jenis, then map location, then image. A send that stops
        // on location or image also starts the matching picker for a result.
        send()
        assertEquals("Jenis belum dipilih", ShadowToast.getTextOfLatestToast())
        // Index 2 of the spinner is stored by the backend as "Pengaturan Lalu Lintas", as the last
        // asserts show.
        spinner.selectedIndex = 2
        send()
        assertEquals("Lokasi peta belum dipilih", ShadowToast.getTextOfLatestToast())
        val pick = shadowOf(add).nextStartedActivityForResult
        assertEquals(LocationPickerActivity::class.java.name, pick.intent.component!!.className)
        // LocationPickerActivity is really run here. It finishes by itself, and its result code
        // and intent are handed back to the form.
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, pick.intent).setup().get()
        waitFor { picker.isFinishing }
        shadowOf(add).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("-7.2, 111.9", text(add, R.id.lokasiPeta))

        send()
        assertEquals("Gambar belum dipilih", ShadowToast.getTextOfLatestToast())
        val gallery = shadowOf(add).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        // Picking the image from the gallery raises no new toast, so the latest toast is still the
        // earlier one.
        shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg())))
        assertEquals("Gambar belum dipilih", ShadowToast.getTextOfLatestToast())

        val layouts = listOf(R.id.layoutInputKegiatan, R.id.layoutInputKuatPers, R.id.layoutInputHasil).map { add.findViewById<TextInputLayout>(it) }
        // Each text field is broken in turn, either too short or not numeric. The send must mark
        // exactly one TextInputLayout and keep the loading layout hidden. The good value is put
        // back before the next round, so only one field is bad at a time.
        for ((field, bad) in listOf(judul to "ab", kuatPers to "enam", hasil to "aman")) {
            val good = field.text.toString()
            field.setText(bad)
            // Errors stay on a layout until cleared, so they are reset before each send to count
            // only the new one.
            layouts.forEach { it.error = null }
            send()
            assertEquals(1, layouts.count { it.error != null })
            assertEquals(View.GONE, loading.visibility)
            field.setText(good)
        }

        layouts.forEach { it.error = null }
        // This drains the activities already started, so the assertNull after success only sees
        // what the successful send starts.
        while (shadowOf(add).nextStartedActivity != null) Unit
        send()
        assertEquals(View.VISIBLE, loading.visibility)
        waitFor { add.isFinishing }
        // A successful upload finishes the form with RESULT_OK and starts no other activity.
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        assertNull(shadowOf(add).nextStartedActivity)
        // The newest record is index 0 of the backend's list, and its jenis and user are nested
        // objects.
        val stored = api("GET", "kegiatan", token = token()).getJSONArray("data").getJSONObject(0)
        assertEquals(listOf("Patroli pasar", "6", "Pasar aman dan tertib", "Pengaturan Lalu Lintas", user.pemilik.nrp),
            listOf(stored.getString("judul"), stored.getString("kuat_pers"), stored.getString("hasil"),
                stored.getJSONObject("jenis").getString("jenis"), stored.getJSONObject("user").getString("nrp")))
        assertEquals(-7.2, stored.getDouble("lat"), 1e-9)
        assertTrue(stored.getString("dokumentasi").endsWith(".jpg"))
    }

    @Test
    fun detailShowsKegiatanAndPagesAndTakesComments() {
        val user = signIn()
        val id = kegiatan("Patroli pasar")
        // Twelve comments are more than one page. The adapter holds ten comments plus the
        // "Tampilkan lebih banyak" string at index 10, hence the wait for 11 items.
        repeat(12) { api("POST", "kegiatan/$id/komentar", mapOf("komentar" to "Komentar ke-$it"), token()) }
        val detail = Robolectric.buildActivity(DetailKegiatanActivity::class.java,
            Intent(app, DetailKegiatanActivity::class.java).putExtra("id", id).putExtra("prevActivity", "KegiatanActivity")).setup().get()
        val recycler = detail.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = recycler.adapter as AdapterKomentar
        val table = detail.findViewById<TableLayout>(R.id.tableLayout)
        waitFor { adapter.items.size == 11 && table.childCount > 0 }
        assertEquals("Tampilkan lebih banyak", adapter.items[10])
        // Each TableRow is read as the list of its TextView texts. Rows are label, colon and
        // value, and the last row holds only the hasil text.
        val cells = (0 until table.childCount).map { r -> (table.getChildAt(r) as TableRow).let { row -> (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() } } }
        assertEquals(listOf("JUDUL", ":", "Patroli pasar"), cells[0])
        assertEquals(listOf("KUAT PERS", ":", "4 Personil"), cells[2])
        assertEquals(listOf("Situasi aman terkendali"), cells.last())
        assertEquals("Patroli Dialogis", text(detail, R.id.jenis))
        assertEquals(user.pemilik.nama, text(detail, R.id.namaPersonil))

        detail.findViewById<View>(R.id.image).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.image))
        ShadowDialog.getLatestDialog().dismiss()
        // The map image starts an intent for the directions URI built by Constant.directions from
        // the record's lat and lng.
        detail.findViewById<View>(R.id.imagePeta).performClick()
        assertEquals(Uri.parse(Constant.directions(-7.15, 111.88)), shadowOf(detail).nextStartedActivity.data)

        // Clicking the load-more row fetches the rest. The wait requires no null entries left, and
        // then the list is all twelve comments followed by the end marker.
        row(recycler, 10).performClick()
        waitFor { adapter.items.size == 13 && adapter.items.none { it == null } }
        assertEquals((0..11).map { "Komentar ke-$it" }, adapter.items.take(12).map { (it as KegiatanItem.Komentar).komentar })
        assertEquals("Semua komentar telah di tampilkan", adapter.items[12])

        val message = detail.findViewById<EditText>(R.id.messageEdit)
        val send = detail.findViewById<View>(R.id.chatSendButton)
        // "abc" fails the field's own length check, so the EditText gets an error.
        message.setText("abc")
        send.performClick()
        assertNotNull(message.error)
        // A valid comment is inserted before the end marker at index 12, and the field is cleared.
        // The backend keeps it as item 2 of page 2, after Komentar ke-10 and ke-11.
        message.setText("Komentar baru")
        send.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Komentar berhasil ditambah" && adapter.items.size == 14 }
        assertEquals("Komentar baru", (adapter.items[12] as KegiatanItem.Komentar).komentar)
        assertEquals("", message.text.toString())
        assertEquals("Komentar baru", api("GET", "kegiatan/$id/komentar?page=2", token = token()).getJSONArray("data").getJSONObject(2).getString("komentar"))

        // Blank padding passes the field's length check but not the backend's: the shown comment is taken back.
        message.setText("    x")
        send.performClick()
        // The toast carries the backend's message. The wait on size 14 that follows shows the
        // added row was removed again, leaving the marker at index 13.
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("Komentar minimal 5 karakter") == true }
        waitFor { adapter.items.size == 14 }
        assertEquals("Semua komentar telah di tampilkan", adapter.items[13])

        // A refresh drops the extra pages and goes back to ten comments plus the load-more string.
        detail.onRefresh()
        waitFor { adapter.items.size == 11 && adapter.items.none { it == null } }
        assertEquals("Tampilkan lebih banyak", adapter.items[10])
    }

    @Test
    fun firstCommentOfAKegiatanEndsTheList() {
        signIn()
        val detail = Robolectric.buildActivity(DetailKegiatanActivity::class.java,
            Intent(app, DetailKegiatanActivity::class.java).putExtra("id", kegiatan("Patroli malam")).putExtra("prevActivity", "KegiatanActivity")).setup().get()
        val adapter = detail.findViewById<RecyclerView>(R.id.recyclerView).adapter as AdapterKomentar
        // With no comments, the adapter holds only the "Belum ada komentar" string.
        waitFor { adapter.items == listOf<Any>("Belum ada komentar") }
        detail.findViewById<EditText>(R.id.messageEdit).setText("Komentar pertama")
        detail.findViewById<View>(R.id.chatSendButton).performClick()
        // The first comment replaces that string, so the list becomes that comment plus the end
        // marker: two items.
        waitFor { ShadowToast.getTextOfLatestToast() == "Komentar berhasil ditambah" && adapter.items.size == 2 }
        assertEquals("Semua komentar telah di tampilkan", adapter.items[1])
    }

    @Test
    fun noCommentIsSentOnAKegiatanThatFailedToLoad() {
        signIn()
        val detail = Robolectric.buildActivity(DetailKegiatanActivity::class.java,
            Intent(app, DetailKegiatanActivity::class.java).putExtra("id", 99999)).setup().get()
        val adapter = detail.findViewById<RecyclerView>(R.id.recyclerView).adapter as AdapterKomentar
        waitFor { adapter.items == listOf<Any>("Semua komentar telah di tampilkan") }
        detail.findViewById<EditText>(R.id.messageEdit).setText("Komentar pertama")
        detail.findViewById<View>(R.id.chatSendButton).performClick()
        // Idling the main looper lets any posted work run before the check that the list is
        // unchanged.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf<Any>("Semua komentar telah di tampilkan"), adapter.items)
    }

    /** The detail's WAKTU row (Utils.readableDateTime) keeps afternoon and midnight hours apart. */
    @Test
    fun waktuIsShownIn24Hours() {
        // 14:30 must stay 14:30 rather than 02:30, and 00:15 must not turn into 12:15.
        assertTrue(Utils.readableDateTime("2026-12-17 14:30:00").toString().endsWith(" 14:30"))
        assertTrue(Utils.readableDateTime("2026-12-17 00:15:00").toString().endsWith(" 00:15"))
    }
}
