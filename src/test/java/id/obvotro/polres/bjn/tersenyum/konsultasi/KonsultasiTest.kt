package id.obvotro.polres.bjn.tersenyum.konsultasi

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.api
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KonsultasiTest {
    private lateinit var token: String
    private lateinit var doctor: String

    @Before
    fun setUp() {
        Backend.start()
        signIn()
        token = id.obvotro.polres.bjn.tersenyum.etc.PrefManager.with(org.robolectric.RuntimeEnvironment.getApplication()).token!!.accessToken!!
        doctor = auth("79020002", "dokter22")
    }

    private fun auth(nrp: String, password: String) =
        api("POST", "user/auth", mapOf("username" to nrp, "password" to password, "grant_type" to "password")).getString("access_token")

    private fun post(message: String, as_: String = token, konsul: Int? = null) = api("POST", "konsultasi-kesehatan",
        mapOf("message" to message) + (konsul?.let { mapOf("id_konsultasi" to "$it") } ?: emptyMap()), as_)
        .getJSONObject("data").getInt("id_konsultasi")

    private fun open() = Robolectric.buildActivity(KonsultasiKesehatanActivity::class.java).setup().get()

    private fun chats(a: KonsultasiKesehatanActivity) = a.mAdapter.items.filterIsInstance<KonsultasiKesehatanChatItem>()

    private fun send(a: KonsultasiKesehatanActivity, text: String) {
        a.findViewById<EditText>(R.id.messageEdit).setText(text)
        a.findViewById<View>(R.id.chatSendButton).performClick()
    }

    private fun stored(konsul: Int) = api("GET", "konsultasi-kesehatan/$konsul/chat?per_page=100", token = token).getJSONArray("data")

    /** Posts as the doctor until a post shows live: the screen subscribes once it has loaded. */
    private fun doctorReplies(a: KonsultasiKesehatanActivity, konsul: Int, text: String) {
        var n = 0
        waitFor(15000) {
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
        assertEquals(listOf(0, 1), a.mAdapter.items.indices.filter { a.mAdapter.items[it] is KonsultasiKesehatanChatItem }
            .map { a.mAdapter.getItemViewType(it) })
        assertEquals("Semua chat telah di tampilkan", a.mAdapter.items[0])

        send(a, "Tiga hari dok")
        waitFor { chats(a).size == 3 }
        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.findViewHolderForAdapterPosition(3) != null }
        // The sent message shows its time (after the clock icon), not "Sedang mengirim...".
        assertEquals(Utils.getTimeAgo(a, Utils.currentDateTime),
            list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById<TextView>(R.id.waktuRight).text.toString().substringAfter(' '))
        waitFor { stored(konsul).length() == 3 }
        assertEquals("Tiga hari dok", stored(konsul).getJSONObject(0).getString("message"))

        doctorReplies(a, konsul, "Minum obat penurun panas ya")
        assertEquals(1, a.mAdapter.getItemViewType(a.mAdapter.itemCount - 1))
        // The own message is not echoed back by the channel.
        assertEquals(1, chats(a).count { it.message == "Tiga hari dok" })
    }

    @Test
    fun shortMessageIsRefusedAndFirstMessageStartsTheConsultation() {
        val a = open()
        waitFor { a.findViewById<View>(R.id.layoutNoContent).visibility == View.VISIBLE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.recyclerView).visibility)

        send(a, "halo")
        assertNotNull(a.findViewById<EditText>(R.id.messageEdit).error)
        waitFor { true }
        assertEquals(0, a.mAdapter.itemCount)

        send(a, "Selamat pagi dok")
        waitFor { a.findViewById<View>(R.id.recyclerView).visibility == View.VISIBLE && chats(a).size == 1 }
        waitFor { api("GET", "konsultasi-kesehatan", token = token).getJSONArray("data").length() == 1 }
        val konsul = api("GET", "konsultasi-kesehatan", token = token).getJSONArray("data").getJSONObject(0).getInt("id")
        assertEquals("Selamat pagi dok", stored(konsul).getJSONObject(0).getString("message"))
    }

    @Test
    fun olderPagesLoadFromTheHeader() {
        val konsul = post("Pesan nomor 1")
        (2..12).forEach { post("Pesan nomor $it", konsul = konsul) }
        val a = open()
        waitFor { chats(a).size == 10 }
        assertEquals("Pesan nomor 3", chats(a).first().message)
        assertEquals("Pesan nomor 12", chats(a).last().message)
        assertEquals("Tampilkan chat sebelumnya", a.mAdapter.items[0])

        val list = a.findViewById<RecyclerView>(R.id.recyclerView)
        list.scrollToPosition(0)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { chats(a).size == 12 }
        assertEquals((1..12).map { "Pesan nomor $it" }, chats(a).map { it.message })
        assertEquals("Semua chat telah di tampilkan", a.mAdapter.items[0])
    }
}
