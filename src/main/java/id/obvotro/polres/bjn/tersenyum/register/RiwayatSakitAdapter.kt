/*
 * Shows a list of medical history records in a RecyclerAdapter, one RiwayatSakitAdapterView per
 * row. onCreateItemView builds a new row view, and onBindItemView fills it by handing the record
 * at that position to bind.
 */
package id.obvotro.polres.bjn.tersenyum.register

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.github.stephenvinouze.advancedrecyclerview.core.adapters.RecyclerAdapter

import id.obvotro.polres.bjn.tersenyum.R

class RiwayatSakitAdapter : RecyclerAdapter<RiwayatSakit>() {
    
    override fun onCreateItemView(parent: ViewGroup, viewType: Int): View {
        return RiwayatSakitAdapterView(parent.context)
    }
    
    override fun onBindItemView(view: View, position: Int) {
        // Views of any other type are left unbound.
        if (view is RiwayatSakitAdapterView) {
            val item = items[position]
            view.bind(item)
        }
    }
    
    class RiwayatSakitAdapterView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttr) {
        init {
            // attachToRoot is true, so the inflated layout becomes a child of this frame and
            // bind's findViewById calls can find its ids.
            LayoutInflater.from(context).inflate(R.layout.item_riwayat_sakit, this, true)
        }
        
        /**
         * Ids are looked up again on every bind. mrs and kontrolRutin are set as they are, while
         * null cuti values show "-".
         */
        fun bind(data: RiwayatSakit) {
            findViewById<TextView>(R.id.diagnosis).text = data.diagnosis
            findViewById<TextView>(R.id.mrs).text = data.mrs
            findViewById<TextView>(R.id.kontrolRutin).text = data.kontrolRutin
            findViewById<TextView>(R.id.cuti_kurang).text = data.cuti_kurang ?: "-"
            findViewById<TextView>(R.id.cuti_lebih).text = data.cuti_lebih ?: "-"
        }
    }
}
