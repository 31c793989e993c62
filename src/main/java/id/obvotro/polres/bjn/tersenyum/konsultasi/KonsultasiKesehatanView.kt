package id.obvotro.polres.bjn.tersenyum.konsultasi

import com.hannesdorfmann.mosby3.mvp.MvpView
import id.obvotro.polres.bjn.tersenyum.models.Pagination

interface KonsultasiKesehatanView : MvpView {
    fun init()
    /**
     * Receives the first consultation's id; konsultasiNull is called instead when none exist.
     */
    fun setKonsultasi(id: Int?)
    fun konsultasiNull()
    fun chatLoaded(list: List<KonsultasiKesehatanChatItem>, pagination: Pagination)
}
