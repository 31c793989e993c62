/*
 * Callbacks the detail presenter uses to hand results to its Mosby MVP view: the activity loaded
 * or failed, comment pages with their Pagination, comment-send outcomes, plus view setup and
 * building one label/value table row.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan.detail

import android.widget.TableRow

import com.androidnetworking.error.ANError
import com.hannesdorfmann.mosby3.mvp.MvpView

import id.obvotro.polres.bjn.tersenyum.kegiatan.KegiatanItem
import id.obvotro.polres.bjn.tersenyum.models.Pagination

interface DetailKegiatanView : MvpView {
    fun dataLoaded(kegiatan: KegiatanItem)
    fun dataFailedLoad(err: String)
    fun komentarLoaded(komentars: List<KegiatanItem.Komentar>, pagination: Pagination)
    fun komentarFailedToLoad(err: ANError?)
    fun komentarSent()
    fun komentarFailedToSend(err: ANError?)
    fun refreshView()
    fun init()
    fun createRow(label: String, value: String?): TableRow
}
