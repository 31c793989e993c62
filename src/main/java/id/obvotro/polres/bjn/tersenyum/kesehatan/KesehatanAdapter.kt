/*
 * Supplies the rows of a paginated health-report list. onCreateItemView builds a
 * KesehatanAdapterView, and onBindItemView hands it the item at that position, so bind loads the
 * photo into the circular image and shows the creation date. onCreateLoaderView supplies the
 * progress row that the pagination base class shows while more items load.
 */
package id.obvotro.polres.bjn.tersenyum.kesehatan

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.github.stephenvinouze.advancedrecyclerview.pagination.adapters.RecyclerPaginationAdapter

import de.hdodenhof.circleimageview.CircleImageView

import id.obvotro.polres.bjn.tersenyum.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class KesehatanAdapter : RecyclerPaginationAdapter<KesehatanItem>() {
    class KesehatanAdapterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                                        defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
        init {
            // The layout is attached to this FrameLayout, which is why bind can find its views by
            // calling findViewById on itself.
            LayoutInflater.from(context).inflate(R.layout.item_kesehatan, this, true)
        }

        fun bind(data: KesehatanItem) {
            Glide.with(context)
                .load(data.foto)
                .into(findViewById<CircleImageView>(R.id.image))
            // Both patterns must agree with the server format: "2020-04-01 08:30:00" parses and is
            // shown as "01 April 2020". The month name follows the device locale.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date: Date? = simpleDateFormat.parse(data.createdAt)
            val afterDateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
            findViewById<TextView>(R.id.text).apply {
                text = afterDateFormat.format(date)
            }
        }
    }

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): View {
        return KesehatanAdapterView(parent.context)
    }

    override fun onBindItemView(view: View, position: Int) {
        // The type check leaves any other view for this adapter to handle, such as the loader row,
        // unbound.
        if (view is KesehatanAdapterView) {
            view.bind(items[position])
        }
    }

    override fun onCreateLoaderView(parent: ViewGroup, viewType: Int): View {
        // Not attached here because the RecyclerView attaches the returned view itself.
        return LayoutInflater.from(parent.context).inflate(R.layout.view_progress, parent, false)
    }
}
