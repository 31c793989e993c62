/*
 * Exercises the health consultation chat screen in Robolectric against the test backend. Each test
 * seeds messages through the `api` helper, either as the signed-in user or as a doctor account,
 * then opens KonsultasiKesehatanActivity and waits for the adapter's items to reach the expected
 * state. `setUp` must run first: it starts the backend, signs in and caches both access tokens
 * that `post` and `stored` rely on. Chat rows are read through `chats`, which keeps only
 * KonsultasiKesehatanChatItem entries from `mAdapter.items`, so the header string at index 0 is
 * skipped. Failures are provoked by swapping the stored access token for a bogus one and, where
 * needed, restoring it.
 */
package id.obvotro.polres.bjn.tersenyum.konsultasi

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.api
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.settle
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KonsultasiTest {
    /**
     * Access token of the signed-in user, read from PrefManager right after `signIn`. It is the
     * default sender for `post` and the reader for `stored`.
     */
    private lateinit var token: String
    /**
     * Access token of the doctor account, obtained by `auth` in `setUp`. It is used to post
     * replies into a consultation the user already started.
     */
    private lateinit var doctor: String

    @Before
    fun setUp() {
        Backend.start()
        signIn()
        token = id.obvotro.polres.bjn.tersenyum.etc.PrefManager.with(org.robolectric.RuntimeEnvironment.getApplication()).token!!.accessToken!!
        doctor = auth("79020002", "dokter22")
    }

    /**
     * Password-grant login through the `api` helper. It returns the access_token string of the
     * JSON reply, so a wrong password surfaces as a failed JSON read rather than an empty token.
     */
    private fun auth(nrp: String, password: String) =
        api("POST", "user/auth", mapOf("username" to nrp, "password" to password, "grant_type" to "password")).getString("access_token")

    /**
     * Without `konsul` the message starts a new consultation; with it, id_konsultasi is added so
     * the message joins that one. Either way it returns `data.id_konsultasi`. For example, `val k
     * = post("a")` then `post("b", konsul = k)` puts both messages in one consultation.
     */
    private fun post(message: String, as_: String = token, konsul: Int? = null) = api("POST", "konsultasi-kesehatan",
        mapOf("message" to message) + (konsul?.let { mapOf("id_konsultasi" to "$it") } ?: emptyMap()), as_)
        .getJSONObject("data").getInt("id_konsultasi")

    private fun open() = Robolectric.buildActivity(KonsultasiKesehatanActivity::class.java).setup().get()

    /**
     * Indexes in this list are not adapter positions: with the header at position 0, `chats(a)[0]`
     * is adapter item 1.
     */
    private fun chats(a: KonsultasiKesehatanActivity) = a.mAdapter.items.filterIsInstance<KonsultasiKesehatanChatItem>()

    private fun send(a: KonsultasiKesehatanActivity, text: String) {
        a.findViewById<EditText>(R.id.messageEdit).setText(text)
        a.findViewById<View>(R.id.chatSendButton).performClick()
    }

    /** Posts "Pesan nomor 1" to [n] in one consultation and opens the screen on its newest page of ten. */
    private fun openWithMessages(n: Int): KonsultasiKesehatanActivity {
        val konsul = post("Pesan nomor 1")
        (2..n).forEach { post("Pesan nomor $it", konsul = konsul) }
        val a = open()
        // The screen loads only the newest ten chats, so with n = 12 the screen shows messages 3
        // to 12 and the header offers the older two.
        waitFor { chats(a).size == 10 }
        return a
    }

    /** Taps the first row, the header that loads the older page. */
    private fun clickHeader(a: KonsultasiKesehatanActivity) {
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // A view holder exists only for a laid-out row, so the list is scrolled to the top and the
        // test waits until position 0 is bound before clicking it.
        list.scrollToPosition(0)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    /**
     * Fetches up to 100 chats of the consultation straight from the server.
     * historySendAndLiveReply expects index 0 of this array to be the most recently sent message.
     */
    private fun stored(konsul: Int) = api("GET", "konsultasi-kesehatan/$konsul/chat?per_page=100", token = token).getJSONArray("data")

    /** Posts as the doctor until a post shows live: the screen subscribes once it has loaded. */
    private fun doctorReplies(a: KonsultasiKesehatanActivity, konsul: Int, text: String) {
        var n = 0
        waitFor(15000) {
            // Posts on the first poll and then again every 50 polls, so a post that went out
            // before the live link was ready is followed by another. The same text may therefore
            // be stored more than once.
            if (n++ % 50 == 0) post(text, doctor, konsul)
            chats(a).lastOrNull()?.message == text
        }
    }

    @Test
    fun historySendAndLiveReply() {
        val konsul = post("Selamat siang dok, saya demam")
        post("Sudah berapa hari demamnya?", doctor, konsul)
        val a = open()
        waitFor { chats(a).size == 2 }
        // Among chat rows only, the user's own message is expected to have view type 0 and the
        // doctor's reply view type 1, in that order.
        assertEquals(listOf(0, 1), a.mAdapter.items.indices.filter { a.mAdapter.items[it] is KonsultasiKesehatanChatItem }
            .map { a.mAdapter.getItemViewType(it) })
        // Two messages fit in one page, so the header shows the all-loaded text rather than the
        // load-older one.
        assertEquals("Semua chat telah di tampilkan", a.mAdapter.items[0])

        send(a, "Tiga hari dok")
        // The sent message is confirmed by the server's record and shows its time (after the clock
        // icon), not "Sedang mengirim...".
        waitFor { chats(a).size == 3 && chats(a).last().id != null }
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Position 3 is the header plus three chats, i.e. the message just sent.
        waitFor { list.findViewHolderForAdapterPosition(3) != null }
        // Only the part after the first space of the time label is compared with
        // `Utils.getTimeAgo` of the server's createdAt. This ties the row to the confirmed record
        // rather than the pending text.
        assertEquals(Utils.getTimeAgo(a, chats(a).last().createdAt!!),
            list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<TextView>(R.id.waktuRight).text.toString().substringAfter(' '))
        // The server may lag the screen, so the test waits for the stored count before reading the
        // newest entry.
        waitFor { stored(konsul).length() == 3 }
        assertEquals("Tiga hari dok", stored(konsul).getJSONObject(0).getString("message"))

        doctorReplies(a, konsul, "Minum obat penurun panas ya")
        // The live reply lands as the last adapter item with the doctor's view type.
        assertEquals(1, a.mAdapter.getItemViewType(a.mAdapter.itemCount - 1))
        // The own message is not echoed back by the channel.
        assertEquals(1, chats(a).count { it.message == "Tiga hari dok" })
    }

    @Test
    fun shortMessageIsRefusedAndFirstMessageStartsTheConsultation() {
        val a = open()
        // With no consultation yet, the empty-state layout shows and the list is hidden.
        waitFor { a.findViewById<View>(R.id.layoutNoContent).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.recyclerView).visibility)

        send(a, "halo")
        // A text this short is refused with an error on the field, before anything is sent.
        assertNotNull(a.findViewById<EditText>(R.id.messageEdit).error)
        // The predicate is already true; the call only gives whatever pending work `waitFor` runs
        // a chance to happen before checking that nothing was added.
        waitFor { true }
        assertEquals(0, a.mAdapter.itemCount)

        send(a, "Selamat pagi dok")
        waitFor { a.findViewById<View>(R.id.recyclerView).visibility == View.VISIBLE && chats(a).size == 1 }
        // The first message creates the consultation. The test waits until the server lists
        // exactly one, then reads that consultation's id.
        waitFor { api("GET", "konsultasi-kesehatan", token = token).getJSONArray("data").length() == 1 }
        val konsul = api("GET", "konsultasi-kesehatan", token = token).getJSONArray("data").getJSONObject(0).getInt("id")
        assertEquals("Selamat pagi dok", stored(konsul).getJSONObject(0).getString("message"))
    }

    @Test
    fun unsentMessageGoesBackToTheField() {
        post("Selamat sore dok")
        val a = open()
        waitFor { chats(a).size == 1 }
        // Only the access token is replaced, so the send fails while the already loaded history
        // stays on screen.
        PrefManager.with(a).token = PrefManager.with(a).token!!.copy(accessToken = "kadaluarsa")
        send(a, "Masih demam dok")
        waitFor { ShadowToast.showedToast("Pesan gagal dikirim") }
        // On failure the text is put back into the field and no row is added for it.
        assertEquals("Masih demam dok", a.findViewById<EditText>(R.id.messageEdit).text.toString())
        assertEquals(listOf("Selamat sore dok"), chats(a).map { it.message })
    }

    @Test
    fun leavingClosesTheLiveChat() {
        val konsul = post("Selamat malam dok, saya pusing")
        // The controller is kept so the test can drive the rest of the lifecycle itself.
        val screen = Robolectric.buildActivity(KonsultasiKesehatanActivity::class.java).setup()
        doctorReplies(screen.get(), konsul, "Sejak kapan pusingnya?")
        // The whole lifecycle is torn down, then the log is cleared so only entries written after
        // destroy are checked.
        screen.pause().stop().destroy()
        ShadowLog.clear()
        post("Sudah minum obat?", doctor, konsul)
        settle()
        // The test expects nothing logged under this tag for a doctor post made after the screen
        // is gone.
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag(".new-incoming-chat"))
    }

    @Test
    fun reboundRowKeepsItsNewTime() {
        val a = open()
        // A left-side row built directly and attached to the window, outside the adapter, so it
        // can be bound twice by hand.
        val row = KonsultasiKesehatanAdapter.KonsultasiItemLeftView(a)
        (a.window.decorView as ViewGroup).addView(row)
        // The two binds differ only in the first argument: the creation time is null first, then
        // the current time.
        fun chat(at: String?) = KonsultasiKesehatanChatItem(at, null, 1, 1, 2, "Halo", null)
        row.bind(chat(null))
        // Lets ten seconds of main-looper time pass while the first binding is in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        row.bind(chat(Utils.currentDateTime))
        val time = row.findViewById<TextView>(R.id.waktuLeft).text.toString()
        // After 25 more seconds the label must still be the one set by the second bind, so nothing
        // scheduled under the first bind may overwrite it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertEquals(time, row.findViewById<TextView>(R.id.waktuLeft).text.toString())
    }

    @Test
    fun olderPagesLoadFromTheHeader() {
        val a = openWithMessages(12)
        // Twelve messages with a page of ten: messages 1 and 2 are held back behind the header.
        assertEquals("Pesan nomor 3", chats(a).first().message)
        assertEquals("Pesan nomor 12", chats(a).last().message)
        assertEquals("Tampilkan chat sebelumnya", a.mAdapter.items[0])

        clickHeader(a)
        waitFor { chats(a).size == 12 }
        // After the older page loads, all twelve are in order, oldest first.
        assertEquals((1..12).map { "Pesan nomor $it" }, chats(a).map { it.message })
        assertEquals("Semua chat telah di tampilkan", a.mAdapter.items[0])
    }

    @Test
    fun failedLoadsStopWaitingAndTheHeaderComesBack() {
        val a = openWithMessages(11)
        val prefs = PrefManager.with(a)
        val token = prefs.token!!
        // The header click is made with a bogus token, and the real token is restored straight
        // after, so only that first load fails.
        prefs.token = token.copy(accessToken = "kadaluarsa")
        clickHeader(a)
        prefs.token = token
        // After the failure the header must come back as a String item. It is clicked again
        // whenever it shows with only ten chats, until the eleventh message loads.
        waitFor { if (a.mAdapter.items[0] is String && chats(a).size == 10) clickHeader(a); chats(a).size == 11 }

        prefs.token = token.copy(accessToken = "kadaluarsa")
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The refresh indicator must be switched off even though this refresh fails with the bogus
        // token.
        swipe.isRefreshing = true
        a.onRefresh()
        waitFor { !swipe.isRefreshing }
    }
}
