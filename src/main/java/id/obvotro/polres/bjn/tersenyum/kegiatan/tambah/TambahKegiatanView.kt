/*
 * Declares the screen callbacks for adding an activity: setup and reset, showing one of six input
 * sets, the result of loading TipeJenis, and upload progress and outcome.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan.tambah

import com.hannesdorfmann.mosby3.mvp.MvpView
import id.obvotro.polres.bjn.tersenyum.kegiatan.TipeJenis

interface TambahKegiatanView: MvpView {
    fun init()
    fun resetInput()

    fun showInputK2YD()
    fun showInputSatgasMerkuri()
    fun showInputCegahPermasalahanDesa()
    fun showInputKunjunganT3()
    fun showInputGiatRutin()
    fun showInputGiatLangkah()

    fun tipeJenisSuccessLoad(tipeJenis: TipeJenis)
    fun tipeJenisFailToLoad(err: String)

    fun uploadProgress(prog: Int)
    fun dataSuccessSend()
    fun dataFailedToSend(err: String)
}
