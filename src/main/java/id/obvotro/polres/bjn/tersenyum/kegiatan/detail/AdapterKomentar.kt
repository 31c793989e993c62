/*
 * Shows a comment list whose items may be comments, status strings or anything else, which gets a
 * progress row. getItemViewType turns each item's type into 0, 1 or 2, onCreateItemView builds the
 * matching view for that number, and onBindItemView then fills it by checking the view's class.
 * The three numbers must match in both methods.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan.detail

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.github.stephenvinouze.advancedrecyclerview.core.adapters.RecyclerAdapter
import com.mikepenz.fontawesome_typeface_library.FontAwesome

import de.hdodenhof.circleimageview.CircleImageView

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.kegiatan.KegiatanItem

class AdapterKomentar : RecyclerAdapter<Any>() {
    override fun onBindItemView(view: View, position: Int) {
        when (view) {
            is KomentarItemView -> {
                // The cast holds because only Komentar items get view type 0, which is the only
                // type that builds a KomentarItemView.
                view.bind(items[position] as KegiatanItem.Komentar)
            }
            is KomentarLoadMore -> {
                // The string template turns the item into text. Only String items reach this view.
                view.bind("${items[position]}")
            }
        }
    }

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): View {
        return when (viewType) {
            // These numbers must match the ones getItemViewType returns.
            0 -> KomentarItemView(parent.context)
            1 -> KomentarLoadMore(parent.context)
            else -> KomentarProgressView(parent.context)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // For example, items [Komentar, "text", other] give types 0, 1 and 2. Any item that is
        // neither a Komentar nor a String, such as a marker object, is shown as the progress view.
        return when (items[position]) {
            is KegiatanItem.Komentar -> 0
            is String -> 1
            else -> 2
        }
    }

    class KomentarItemView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttr) {
        init {
            LayoutInflater.from(context).inflate(R.layout.item_komentar, this, true)
        }

        fun bind(komentar: KegiatanItem.Komentar) {
            // Loads the user's photo, showing pocil while it loads and if it fails, then
            // cross-fades it in and crops it to a circle.
            Glide.with(this)
                .load(komentar.user.foto)
                .placeholder(R.drawable.pocil)
                .error(R.drawable.pocil)
                .transition(DrawableTransitionOptions.withCrossFade())
                .circleCrop()
                .into(findViewById<CircleImageView>(R.id.profile))
            // Owners of type "personil" show their position after the name. For example, nama "A"
            // and jabatan "B" give "A - B".
            val colName = if (komentar.user.jenisPemilik == "personil") {
                "${komentar.user.nama} - ${komentar.user.jabatan}"
            } else {
                komentar.user.nama
            }
            // API 24 and later take the flags overload, and older versions use the one-argument
            // form. In both, the comment text goes into the HTML unchanged, so any markup in it is
            // read as markup.
            val html = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Html.fromHtml("<b>$colName</b> ${komentar.komentar}", Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml("<b>$colName</b> ${komentar.komentar}")
            }
            findViewById<TextView>(R.id.tvKomentar).text = html
            // Puts the FontAwesome clock icon's formatted name before the relative time from
            // Utils.getTimeAgo.
            findViewById<TextView>(R.id.waktu).text = "${FontAwesome.Icon.faw_clock.formattedName} ${
            Utils.getTimeAgo(context, komentar.wKomentar)}"
        }
    }

    class KomentarLoadMore @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttr) {
        init {
            LayoutInflater.from(context).inflate(R.layout.item_komentar_load_more, this, true)
        }

        fun bind(stt: String) {
            findViewById<TextView>(R.id.status).text = stt
        }
    }

    class KomentarProgressView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttr) {
        init {
            LayoutInflater.from(context).inflate(R.layout.view_progress, this, true)
        }
    }
}
