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
    /**
     * A failed load of the consultation or of a chat page.
     */
    fun loadFailed()
    /**
     * The server's record of a message sent from this screen, or null when it was not sent.
     */
    fun messageSent(message: String, chat: KonsultasiKesehatanChatItem?)
}
