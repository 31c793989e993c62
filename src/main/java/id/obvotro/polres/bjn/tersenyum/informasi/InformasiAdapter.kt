/*
 * Renders announcement rows for the paginated list and a progress row while a page is loading.
 * Each data row is a FrameLayout that inflates item_informasi, and bind fills it with the text, a
 * relative time from createdAt, and an icon chosen by the attached file's extension.
 */
package id.obvotro.polres.bjn.tersenyum.informasi

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.github.stephenvinouze.advancedrecyclerview.pagination.adapters.RecyclerPaginationAdapter
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.models.InformasiPdfItem

import java.util.regex.Pattern

class InformasiAdapter : RecyclerPaginationAdapter<InformasiPdfItem>() {
    override fun onBindItemView(view: View, position: Int) {
        // Only rows made by onCreateItemView are bound; the loader row has no data and is skipped.
        if (view is InformasiAdapterView)
            view.bind(items[position])
    }

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): View {
        return InformasiAdapterView(parent.context)
    }

    override fun onCreateLoaderView(parent: ViewGroup, viewType: Int): View {
        return LayoutInflater.from(parent.context).inflate(R.layout.view_progress, parent, false)
    }

    /**
     * Row view for one announcement; it inflates its own layout once on construction, and bind can
     * run again on the same instance when the row is recycled.
     */
    internal class InformasiAdapterView
    @JvmOverloads
    constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttr) {

        init {
            LayoutInflater.from(context).inflate(R.layout.item_informasi, this, true)
        }

        fun bind(data: InformasiPdfItem) {
            findViewById<TextView>(R.id.informasi).setText(data.informasi)
            findViewById<TextView>(R.id.waktu).setText(Utils.getTimeAgo(context, data.createdAt))
            // A null file becomes an empty path, which yields an empty name and therefore the
            // image icon.
            val filePath = data.file ?: ""
            // file name: everything after the last slash
            val pattern = Pattern.compile("[^/]*$")
            val m = pattern.matcher(filePath)
            if (!m.find())
                return
            // Example: "uploads/2/notice.pdf" yields "notice.pdf", which gets the PDF icon;
            // "a/photo.jpg" yields "photo.jpg", which gets the image icon.
            val name = m.group()
            findViewById<ImageView>(R.id.icon).setImageDrawable(
                    IconicsDrawable(context)
                            .icon(
                                    if(name.endsWith(".pdf")) FontAwesome.Icon.faw_file_pdf1
                                    else FontAwesome.Icon.faw_file_image1
                            )
                            .color(Color.BLACK)
                            .sizeDp(20)
            )
        }
    }
}
