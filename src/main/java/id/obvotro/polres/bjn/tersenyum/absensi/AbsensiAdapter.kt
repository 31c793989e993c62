/*
 * Shows a paginated list of records, each row giving a reformatted timestamp, a status label and a
 * photo. The pagination adapter asks for item views and loader views separately. Each item view is
 * a self-inflating FrameLayout that fills itself from an AbsensiItem. Loader rows use the progress
 * layout and are skipped at bind time.
 */
package id.obvotro.polres.bjn.tersenyum.absensi

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.bumptech.glide.Glide
import com.github.stephenvinouze.advancedrecyclerview.pagination.adapters.RecyclerPaginationAdapter

import id.obvotro.polres.bjn.tersenyum.R

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.item_absensi.view.*

class AbsensiAdapter : RecyclerPaginationAdapter<AbsensiItem>() {

    // The row view serves as its own holder, so synthetic lookups such as waktu and image resolve
    // against the item_absensi layout it inflates into itself.
    class AbsensiViewHolder @JvmOverloads constructor(
            context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttr) {

        init {
            LayoutInflater.from(context).inflate(R.layout.item_absensi, this, true)
        }

        fun bind(item: AbsensiItem) {
            val f1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // waktu must match "yyyy-MM-dd HH:mm:ss", or parse throws ParseException; in an
            // English locale "2020-04-01 07:30:00" becomes "Wed, 01, April 2020 07:30".
            val date = f1.parse(item.waktu)
            val f2 = SimpleDateFormat("EEE, dd, MMMM yyy HH:mm", Locale.getDefault())
            waktu.text = f2.format(date!!)

            // For "wfh" and "wfo" the label ends with jenis in upper case; for "wfho" only "masuk"
            // gives "Mulai" and any other jenis gives "Selesai"; any other status shows "-".
            val text = when (item.status) {
                "wfh" -> "DINAS LUAR KANTOR - ${item.jenis.toUpperCase()}"
                "wfo" -> "DINAS KANTOR - ${item.jenis.toUpperCase()}"
                "wfho" -> "DINAS RUMAH (WFH) - ${if (item.jenis == "masuk") "Mulai" else "Selesai"}"
                else -> "-"
            }

            jenis.text = text

            Glide.with(context).load(item.foto).into(image)
        }
    }

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): View {
        return AbsensiViewHolder(parent.context)
    }

    override fun onCreateLoaderView(parent: ViewGroup, viewType: Int): View {
        return LayoutInflater.from(parent.context).inflate(R.layout.view_progress, parent, false)
    }

    override fun onBindItemView(view: View, position: Int) {
        // Loader rows are not AbsensiViewHolder, so they get no binding.
        if (view is AbsensiViewHolder) {
            view.bind(items[position])
        }
    }

}
