/*
 * Shows each KegiatanItem as a row in a paginated list. The adapter creates a KegiatanAdapterView
 * for each item row, binds the item at the given position into it, and supplies a progress view as
 * the loader row. Each row view inflates its own layout once when it is built. On every bind it
 * fills the text fields and loads the optional image with Glide.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan.list

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.github.stephenvinouze.advancedrecyclerview.pagination.adapters.RecyclerPaginationAdapter
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.kegiatan.KegiatanItem

import kotlinx.android.synthetic.main.item_kegiatan.view.*

class KegiatanAdapter : RecyclerPaginationAdapter<KegiatanItem>() {
  class KegiatanAdapterView @JvmOverloads constructor(context: Context,
                                                      attrs: AttributeSet? = null,
                                                      defStyle: Int = 0) : FrameLayout(context,
      attrs, defStyle) {

    init {
      // Attaching to this FrameLayout (root true) makes the layout's views children of this view,
      // so the synthetic properties used in bind can find them.
      LayoutInflater.from(context).inflate(R.layout.item_kegiatan, this, true)
    }

    fun bind(data: KegiatanItem) {
      this.judul.text = data.judul
      this.jenis.text = data.jenis?.jenis ?: ""
      this.keterangan.text = data.hasil
      this.waktu.text = Utils.getTimeAgo(context, data.wKegiatan!!)
      // Rows are reused, so visibility is set in both branches; otherwise a row without
      // dokumentasi could keep showing the image of an earlier item.
      if (data.dokumentasi != null) {
        this.image.visibility = View.VISIBLE
        // The logo shows while loading, and a black 30dp broken-image icon replaces it if the load
        // fails.
        Glide.with(context)
            .load(data.dokumentasi)
            .placeholder(R.drawable.logo)
            .error(IconicsDrawable(context)
                .icon(MaterialDesignIconic.Icon.gmi_broken_image)
                .color(Color.BLACK)
                .sizeDp(30))
            .transition(withCrossFade())
            .into(this.image)
      }else{
        this.image.visibility = View.GONE
      }
      // The sender line reads as name, a dash, then position, for example "A - B".
      this.pengirim.text = "${data.user!!.nama} - ${data.user!!.jabatan}"
    }
  }

  override fun onCreateItemView(parent: ViewGroup, viewType: Int): View
      = KegiatanAdapterView(parent.context)

  override fun onBindItemView(view: View, position: Int) {
    // Views that were not created by onCreateItemView are left untouched.
    when (view) {
      is KegiatanAdapterView -> view.bind(items[position])
      else -> {
      }
    }
  }

  override fun onCreateLoaderView(parent: ViewGroup,
                                  viewType: Int): View =
      LayoutInflater.from(parent.context).inflate(R.layout.view_progress, parent, false)
}
