package id.obvotro.polres.bjn.tersenyum.kegiatan.list

import com.hannesdorfmann.mosby3.mvp.MvpView

import id.obvotro.polres.bjn.tersenyum.kegiatan.KegiatanItem
import id.obvotro.polres.bjn.tersenyum.models.Pagination

/**
 * Callbacks the presenter calls on the UI thread: setup, an empty result, a loaded page with its
 * pagination, or an error message.
 */
interface KegiatanView : MvpView {
  fun init()
  fun noContent()
  fun dataLoaded(list: ArrayList<KegiatanItem>, pagination: Pagination)
  fun dataErrorLoad(err: String)
}
