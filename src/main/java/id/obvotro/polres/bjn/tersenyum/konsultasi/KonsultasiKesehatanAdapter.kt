/*
 * Shows a mixed list of chat messages, load-more status strings and a progress placeholder in a
 * RecyclerView. getItemViewType sorts each list entry into one of four numeric types,
 * onCreateItemView builds the row view for that number, and onBindItemView casts the entry back to
 * the type that row expects, so all three mappings must stay in step. Chat rows show the message
 * and a relative time that a single delayed callback updates once. The progress row shows only its
 * inflated layout.
 */
package id.obvotro.polres.bjn.tersenyum.konsultasi

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.github.stephenvinouze.advancedrecyclerview.core.adapters.RecyclerAdapter
import com.mikepenz.fontawesome_typeface_library.FontAwesome

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.Utils

class KonsultasiKesehatanAdapter(val context: Context) : RecyclerAdapter<Any>() {

    /**
     * Each number here must match the one getItemViewType returns for that item class; any other
     * number falls back to the progress row.
     */
    override fun onCreateItemView(parent: ViewGroup, viewType: Int): View =
        when (viewType) {
            0 -> KonsultasiItemRightView(context)
            1 -> KonsultasiItemLeftView(context)
            2 -> KonsultasiLoadMore(context)
            else -> KonsultasiProgressView(context)
        }

    /**
     * A message whose idSender equals the logged-in user's id gets type 0 (right row), any other
     * message gets 1. If no user info is stored and idSender is also null, both sides are null, so
     * the message counts as the user's own.
     */
    override fun getItemViewType(position: Int): Int =
        when (val item = items[position]) {
            is KonsultasiKesehatanChatItem -> {
                if (item.idSender == PrefManager.with(context).userInfo?.id) {
                    0
                } else {
                    1
                }
            }
            is String -> 2
            else -> 3
        }

    /**
     * The casts hold only because the view was chosen from the same item's class; the progress row
     * is left unbound because it has nothing to show.
     */
    override fun onBindItemView(view: View, position: Int) {
        when (view) {
            is KonsultasiItemRightView -> view.bind(items[position] as KonsultasiKesehatanChatItem)
            is KonsultasiItemLeftView -> view.bind(items[position] as KonsultasiKesehatanChatItem)
            is KonsultasiLoadMore -> view.bind(items[position] as String)
        }
    }

    /**
     * Row for the current user's own messages; refresh keeps the pending callback so the next bind
     * can cancel it.
     */
    class KonsultasiItemRightView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttr) {
        private var refresh: Runnable? = null

        init {
            LayoutInflater
                .from(context)
                .inflate(R.layout.item_konsultasi_right, this, true)
        }

        @SuppressLint("SetTextI18n")
        fun bind(komentar: KonsultasiKesehatanChatItem) {
            findViewById<TextView>(R.id.textRight).text = komentar.message
            // A null createdAt is shown as a fixed pending-send text instead of the clock icon and
            // relative time.
            findViewById<TextView>(R.id.waktuRight).text = if (komentar.createdAt != null) "${FontAwesome.Icon.faw_clock.formattedName} ${Utils.getTimeAgo(context, komentar.createdAt)}" else "Sedang mengirim..."
            // Refreshes the relative time once, 30 s later, from the item captured in this call.
            // The refresh of an earlier bind is dropped, so a reused row keeps its new item's time.
            removeCallbacks(refresh)
            refresh = Runnable {
                findViewById<TextView>(R.id.waktuRight).text = if (komentar.createdAt != null) "${FontAwesome.Icon.faw_clock.formattedName} ${Utils.getTimeAgo(context, komentar.createdAt)}" else "Sedang mengirim..."
            }
            postDelayed(refresh, 30000) // 30 sec delay
        }

    }

    /**
     * Row for messages from other senders, mirroring KonsultasiItemRightView with the left layout
     * and ids.
     */
    class KonsultasiItemLeftView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttr) {
        private var refresh: Runnable? = null

        init {
            LayoutInflater
                .from(context)
                .inflate(R.layout.item_konsultasi_left, this, true)
        }

        @SuppressLint("SetTextI18n")
        fun bind(komentar: KonsultasiKesehatanChatItem) {
            findViewById<TextView>(R.id.textLeft).text = komentar.message
            findViewById<TextView>(R.id.waktuLeft).text = if (komentar.createdAt != null) "${FontAwesome.Icon.faw_clock.formattedName} ${Utils.getTimeAgo(context, komentar.createdAt)}" else "Sedang mengirim..."
            // Same single 30 s refresh as the right row, cancelled first so a recycled row never
            // shows an earlier message's time.
            removeCallbacks(refresh)
            refresh = Runnable {
                findViewById<TextView>(R.id.waktuLeft).text = if (komentar.createdAt != null) "${FontAwesome.Icon.faw_clock.formattedName} ${Utils.getTimeAgo(context, komentar.createdAt)}" else "Sedang mengirim..."
            }
            postDelayed(refresh, 30000) // 30 sec delay
        }

    }

    /**
     * Row for String items; the string itself is the status text shown.
     */
    class KonsultasiLoadMore @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttr) {

        init {
            LayoutInflater
                .from(context)
                .inflate(R.layout.item_komentar_load_more, this, true)
        }

        fun bind(stt: String) {
            findViewById<TextView>(R.id.status).text = stt
        }

    }

    /**
     * Fallback row for entries that are neither chat messages nor strings.
     */
    class KonsultasiProgressView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttr) {

        init {
            LayoutInflater
                .from(context)
                .inflate(R.layout.view_progress, this, true)
        }

    }

}
