/*
 * Presenter for adding an activity record. It loads the list of activity types, picks the input
 * form for a chosen type by id, and sends the record either as a multipart upload with a file or
 * as a plain form post. Each request carries an Authorization header built from the stored token's
 * type and access token, plus a JSON Accept header. Every network callback switches to the UI
 * thread through RxScheduler and updates the view only if one is attached. A response counts as a
 * success only if its JSON has a "success" key.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan.tambah

import android.app.Activity
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter

import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.kegiatan.TipeJenis

import okhttp3.OkHttpClient

import org.json.JSONObject

import java.io.File

class TambahKegiatanPresenter : MvpBasePresenter<TambahKegiatanView> {

    private lateinit var activity: Activity
    private var alertDialog: AlertDialog? = null

    /**
     * With this constructor the lateinit activity is never set, so any network call or
     * showProgress throws UninitializedPropertyAccessException until the Activity constructor is
     * used instead.
     */
    constructor()

    constructor(activity: Activity) {
        this.activity = activity
    }

    fun init() {
        ifViewAttached { viewState -> viewState!!.init() }
    }

    /**
     * Maps tipe.id 1 to 6 to one form each; any other id leaves the view unchanged. For example,
     * id 3 shows the T3 visit form.
     */
    fun setInput(tipe: TipeJenis.Tipe) {
        RxScheduler.runOnUi { ifViewAttached { viewState ->
            when (tipe.id) {
                1 -> viewState!!.showInputGiatRutin()
                2 -> viewState!!.showInputK2YD()
                3 -> viewState!!.showInputKunjunganT3()
                4 -> viewState!!.showInputCegahPermasalahanDesa()
                5 -> viewState!!.showInputGiatLangkah()
                6 -> viewState!!.showInputSatgasMerkuri()
            }
        } }
    }

    /**
     * Requests KEGIATAN + "/tipejenis" and parses the body into TipeJenis. The stored token is
     * read with !!, so a missing token throws before any request is sent.
     */
    fun getTipe() {
        AndroidNetworking.get(Constant.KEGIATAN +"/tipejenis")
                .addHeaders(
                        mapOf(
                                Pair("Authorization","${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}"),
                                Pair("Accept","application/json")
                        )
                )
                .setPriority(Priority.MEDIUM)
                .setTag("GetTipeJenis")
                .build().getAsObject(TipeJenis::class.java, object : ParsedRequestListener<TipeJenis> {
                    override fun onResponse(response: TipeJenis?) {
                        RxScheduler.runOnUi { ifViewAttached { viewState ->
                            if (response != null) {
                                viewState!!.tipeJenisSuccessLoad(response)
                            } else viewState!!.tipeJenisFailToLoad("Tipe jenis null")
                        } }
                    }

                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi {
                            // The shared error handler runs even when no view is attached; the
                            // view message falls back to a default when the error has no message.
                            Utils.errorHandler(activity, anError)
                            ifViewAttached { viewState ->
                                viewState!!.tipeJenisFailToLoad(anError?.message ?: "Terjadi kesalahan")
                            }
                        }
                    }

                })
    }

    /**
     * mPath must not be null, because File(mPath!!) throws before the request is built. Each call
     * makes its own OkHttpClient. Progress is sent as a whole percent: for example, 512 of 2048
     * bytes gives 0.25 × 100 = 25.
     */
    fun uploadKegiatan(params: HashMap<String, String>, mPath: String?) {


        val client = OkHttpClient()

        AndroidNetworking.upload(Constant.KEGIATAN)
                .addHeaders(
                        mapOf(
                                Pair("Authorization","${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}"),
                                Pair("Accept","application/json")
                        )
                )
                .addMultipartFile("dokumentasi", File(mPath!!))
                .addMultipartParameter(params)
                .setOkHttpClient(client)
                .setTag("UploadKegiatan")
                .setPriority(Priority.HIGH)
                .build().setUploadProgressListener { bytesUploaded, totalBytes ->
                    RxScheduler.runOnUi { ifViewAttached { viewState -> viewState!!.uploadProgress(((bytesUploaded.toFloat()/totalBytes)*100).toInt()) } }
                }.getAsJSONObject(object : JSONObjectRequestListener {

                    // A null response throws on response!!. A JSON object without a "success" key
                    // is treated as a failed send, whatever its other content.
                    override fun onResponse(response: JSONObject?) {
                        RxScheduler.runOnUi { ifViewAttached { viewState -> if (response!!.has("success")) viewState!!.dataSuccessSend()
                        else viewState!!.dataFailedToSend("Terjadi kesalahan saat mengirim data") } }
                    }

                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi {
                            Utils.errorHandler(activity, anError)
                            ifViewAttached { viewState -> viewState!!.dataFailedToSend(anError?.message ?: "Terjadi kesalahan") }
                        }
                    }
                })
    }

    /**
     * Sends the same params as url-encoded body fields with no file attached. Its callbacks report
     * to the view the same way as uploadKegiatan.
     */
    fun tambahKegiatan(params: HashMap<String, String>) {

        AndroidNetworking.post(Constant.KEGIATAN)
                .addHeaders(
                        mapOf(
                                Pair("Authorization","${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}"),
                                Pair("Accept","application/json")
                        )
                )
                .addBodyParameter(params)
                .setTag("tambahKegiatan")
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(object : JSONObjectRequestListener {

                    override fun onResponse(response: JSONObject?) {
                        Log.e("UploadKegiatan", "success")
                        RxScheduler.runOnUi { ifViewAttached { viewState -> if (response!!.has("success")) viewState!!.dataSuccessSend()
                        else viewState!!.dataFailedToSend("Terjadi kesalahan saat mengirim data") } }
                    }

                    override fun onError(anError: ANError?) {
                        Log.e("UploadKegiatan", "error")
                        RxScheduler.runOnUi {
                            // Here the view is updated before Utils.errorHandler runs, which is
                            // the reverse of the other error paths; anError!! throws if the error
                            // is null.
                            ifViewAttached { viewState -> viewState!!.dataFailedToSend(if(anError!!.message == null) "Terjadi kesalahan" else anError.message!!) }
                            Utils.errorHandler(activity, anError)
                        }
                    }
                })
    }

    /**
     * Uses a fixed default title and message for the sending dialog.
     */
    fun showProgress(): AlertDialog {
        return showProgress("Prosess", "Sedang mengirim data")
    }

    /**
     * The dialog is shown at once and cannot be cancelled by the user, so the caller must keep the
     * returned dialog and dismiss it.
     */
    fun showProgress(prosess: String, message: String): AlertDialog {
        return AlertDialog.Builder(activity)
                .setTitle(prosess)
                .setCancelable(false)
                .setMessage(message)
                .show()
    }

}
