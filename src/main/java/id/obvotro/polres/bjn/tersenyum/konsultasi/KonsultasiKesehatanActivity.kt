/*
 * Runs a health consultation chat screen that works with a presenter and offers paged history,
 * sending that shows a message at once, and live updates. When the presenter reports a
 * consultation through setKonsultasi, the screen loads page 1 and joins a private socket channel
 * for that id. chatLoaded fills the adapter, which mixes String headers, null placeholders and
 * chat items. Index 0 holds a header that asks for the next page when tapped, and a null
 * placeholder replaces it until chatLoaded or loadFailed puts a header back. A sent message shows
 * up at once as a local item without an id, and messageSent later swaps or withdraws it, while
 * incoming chats arrive both by app-internal broadcast and by the socket listener.
 */
package id.obvotro.polres.bjn.tersenyum.konsultasi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.LayoutInflaterCompat
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.stephenvinouze.advancedrecyclerview.pagination.extensions.appendItems
import com.google.gson.Gson
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.context.IconicsLayoutInflater2
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.MvpBaseActivity
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.models.Pagination
import kotlinx.android.synthetic.main.activity_konsultasi_kesehatan.*
import net.draviria.laravelechoandroid.Echo
import net.draviria.laravelechoandroid.EchoCallback
import net.draviria.laravelechoandroid.EchoOptions
import net.draviria.laravelechoandroid.channel.SocketIOPrivateChannel
import org.json.JSONException
import org.json.JSONObject

class KonsultasiKesehatanActivity :
    MvpBaseActivity<KonsultasiKesehatanView, KonsultasiKesehatanPresenter>(), KonsultasiKesehatanView,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set only in setKonsultasi and used in the channel name, in new local items and in loadChat
     * requests, so it stays null until the presenter reports a consultation.
     */
    var idKonsul: Int? = null
    lateinit var mAdapter: KonsultasiKesehatanAdapter

    /**
     * Last page reported by chatLoaded; null means the next chatLoaded replaces the whole list
     * instead of putting an older page on top.
     */
    private var pagination: Pagination? = null
    private var prevActivity: String? = null
    private var isNoContent = false
    private var refresh: Boolean = false
    private var echo: Echo? = null
    private var channel: SocketIOPrivateChannel? = null
    /**
     * Broadcast chats are added at the end without scrolling; a null result from Gson is ignored.
     */
    private val receiverMessage = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "new.incoming.message"){
                val chat = Gson().fromJson(intent.getStringExtra("data"), KonsultasiKesehatanChatItem::class.java)
                chat?.let {
                    mAdapter.appendItems(listOf(chat))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The Iconics factory wraps the AppCompat delegate and has to be set before super.onCreate
        // and setContentView, because a LayoutInflater accepts a factory only once and the layout
        // needs it to inflate icons.
        LayoutInflaterCompat.setFactory2(layoutInflater, IconicsLayoutInflater2(delegate))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_konsultasi_kesehatan)
        getPresenter().init()
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so the pair stays balanced and broadcasts sent
        // while the screen is paused are not seen; NOT_EXPORTED keeps other apps from delivering
        // this action.
        ContextCompat.registerReceiver(
            this,
            receiverMessage,
            IntentFilter("new.incoming.message"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiverMessage)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The live chat socket and its channel are closed with the screen.
        echo?.disconnect()
    }

    override fun createPresenter() = KonsultasiKesehatanPresenter(this)

    override fun init()
    {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        chatSendButton.setImageDrawable(
            IconicsDrawable(this, FontAwesome.Icon.faw_paper_plane1).color(Color.BLACK).sizeDp(24)
        )

        chatSendButton.setOnClickListener {
            // Sending goes ahead only with at least 5 characters; otherwise the validator's error
            // text is shown on the field.
            if (messageEdit.validator()
                    .minLength(5)
                    .addErrorCallback { messageEdit.error = it }
                    .check()
            ) {

                recyclerView.visibility = View.VISIBLE
                layoutNoContent.visibility = View.GONE
                val message = messageEdit.text.toString()

                // The local item has the current time and the stored user but no id, and that
                // missing id is what messageSent later looks for when the server answers.
                recyclerView.post {
                    val userInfo = PrefManager.with(this).userInfo
                    mAdapter.appendItems(
                        listOf(
                            KonsultasiKesehatanChatItem(
                                Utils.currentDateTime,
                                null,
                                null,
                                idKonsul,
                                userInfo?.id,
                                message,
                                userInfo
                            )
                        )
                    )
                }
                // The text is read into message before the field is cleared, so the local item and
                // the request both use it.
                getPresenter().sendMessage(message)
                messageEdit.text.clear()
            }
        }

        swipeRefreshLayout.setOnRefreshListener(this)

        mAdapter = KonsultasiKesehatanAdapter(this)
        // A single-column staggered grid works as a plain vertical list.
        recyclerView.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.adapter = mAdapter

        // The header item loads the previous page of the chat
        mAdapter.setOnClick { _, i ->
            if (mAdapter.items[i] is String) {
                // Only the label that offers older chats reacts, so the final label shown after
                // the last page does nothing when tapped.
                if (mAdapter.items[i] == "Tampilkan chat sebelumnya") {
                    // Asks for the page after the last one loaded: with currentPage 2 the request
                    // is for page 3, and with nothing loaded yet it is for page 1.
                    loadKonsul((pagination?.currentPage ?: 0) + 1)
                }
            }
        }
        getPresenter().loadKonsul()
    }

    /**
     * Builds the client once, then connects and subscribes to the private channel named after
     * idKonsul; the host comes from a system property with a fixed fallback, and the Authorization
     * header joins the stored token type and access token.
     */
    fun initLaravelEcho() {
        if (echo == null) {
            val options = EchoOptions()
            options.host = System.getProperty("tersenyum.chat") ?: "https://chat.example:6001"
            options.headers["Authorization"] =
                    "${PrefManager.with(this@KonsultasiKesehatanActivity).token?.tokenType} ${PrefManager.with(this@KonsultasiKesehatanActivity).token?.accessToken}"

            echo = Echo(options)
        }
        // The connect callbacks are empty, so whether the connection succeeds or fails leaves no
        // trace on screen.
        echo?.connect({
        }, {
        })

        val channel = echo?.privateChannel("eyankes:KonsultasiKesehatan.${idKonsul}")
        channel?.listen(".new-incoming-chat", EchoCallback {
            runOnUiThread {
                try {
                    // The payload is the second callback argument, and its data field holds the
                    // chat item as a JSON string; any parse error is only printed.
                    val data = JSONObject(it[1].toString())
                    val chat = Gson().fromJson(data.getString("data"), KonsultasiKesehatanChatItem::class.java)
                    Log.e(".new-incoming-chat", chat.toString())

                    chat?.let {
                        recyclerView.post{
                            mAdapter.appendItems(listOf(chat))
                            // Scrolls to the newest message, which sits at the end of the list.
                            recyclerView.scrollToPosition(mAdapter.itemCount - 1)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId == android.R.id.home)
            finish()

        return super.onOptionsItemSelected(item)
    }

    // Load chat
    fun loadKonsul(page: Int) {


        // The header at index 0 becomes a null placeholder while the page loads; chatLoaded and
        // loadFailed both expect to find it at position 0.
        recyclerView.post {
            mAdapter.removeItem(0)
            mAdapter.addItem(null, 0)
        }

        getPresenter().loadChat(idKonsul, page)
    }

    override fun onRefresh()
    {
        // With pagination cleared, the next chatLoaded rebuilds the list and scrolls to the
        // bottom.
        pagination = null
        getPresenter().loadKonsul()
    }

    override fun setKonsultasi(idKonsul: Int?)
    {
        swipeRefreshLayout.isRefreshing = false
        this.idKonsul = idKonsul
        // Always starts at page 1, and the socket is joined only after idKonsul is set, because
        // the channel name needs it.
        getPresenter().loadChat(this.idKonsul, 1)
        initLaravelEcho()
    }

    override fun konsultasiNull() {
        swipeRefreshLayout.isRefreshing = false
        recyclerView.visibility = View.GONE
        layoutNoContent.visibility = View.VISIBLE
    }

    override fun chatLoaded(list: List<KonsultasiKesehatanChatItem>, pagination: Pagination)
    {
        recyclerView.post {
            // Decides by the page stored before this call; afterwards the header reads as final
            // when currentPage equals totalPages, as with page 3 of 3, and otherwise offers the
            // previous chats.
            if (this.pagination == null) {
                mAdapter.setItems(list.reversed().toMutableList())
            } else {
                // This removes the placeholder and inserts the older page above the existing chat.
                mAdapter.removeItem(0)
                mAdapter.addItems(list.reversed().toMutableList(), 0)
            }
            // Either way a new header goes on top.
            mAdapter.addItem(if (pagination.currentPage == pagination.totalPages) "Semua chat telah di tampilkan" else "Tampilkan chat sebelumnya", 0)
            // Scrolls only on the first load, so putting older pages on top leaves the reading
            // position where it was.
            if (this.pagination == null) recyclerView.scrollToPosition(mAdapter.itemCount - 1)
            // Stored last, so the checks above still see the earlier state.
            this.pagination = pagination
        }
    }

    override fun loadFailed() {
        swipeRefreshLayout.isRefreshing = false
        recyclerView.post {
            // The header goes back in place of the placeholder, so the older page can be asked again.
            if (mAdapter.itemCount > 0 && mAdapter.items[0] == null) {
                mAdapter.removeItem(0)
                mAdapter.addItem("Tampilkan chat sebelumnya", 0)
            }
        }
    }

    override fun messageSent(message: String, chat: KonsultasiKesehatanChatItem?) {
        recyclerView.post {
            // The local copy of the message (no id yet) gives way to the server's record. A message
            // that was not sent leaves the chat and goes back into the field, to be sent again.
            val i = mAdapter.items.indexOfLast { it is KonsultasiKesehatanChatItem && it.id == null && it.message == message }
            // indexOfLast picks the newest matching local copy, so two pending identical messages
            // are settled one per reply, and the server item takes the same position; if no local
            // copy is left, a successful reply adds nothing.
            if (i >= 0) mAdapter.removeItem(i)
            if (chat == null) {
                messageEdit.setText(message)
                Toast.makeText(this, "Pesan gagal dikirim", Toast.LENGTH_LONG).show()
            } else if (i >= 0) mAdapter.addItem(chat, i)
        }
    }
}
