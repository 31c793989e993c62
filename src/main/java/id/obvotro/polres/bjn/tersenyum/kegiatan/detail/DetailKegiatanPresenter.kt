/*
 * Fetches one kegiatan by id, fetches its comments page by page and posts new comments, sending
 * the stored token's type and access token as the Authorization header on every request. Each
 * request runs asynchronously through AndroidNetworking. Its callback switches to the UI thread
 * through RxScheduler.runOnUi, parses the reply there and reports to DetailKegiatanView only while
 * a view is attached. Error callbacks also pass the ANError and the stored activity to
 * Utils.errorHandler. The constructor taking an Activity must be used, because every request reads
 * the token through that activity.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan.detail

import android.app.Activity
import android.util.Log

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter

import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.kegiatan.KegiatanItem
import id.obvotro.polres.bjn.tersenyum.models.Pagination

import org.json.JSONException
import org.json.JSONObject

import rx.functions.Action1

class DetailKegiatanPresenter() : MvpBasePresenter<DetailKegiatanView>() {
    /**
     * Set only by the secondary constructor; if the no-argument constructor is used, the first
     * load throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    constructor(activity: Activity) : this(){
        this.activity = activity
    }

    fun init() {
        ifViewAttached { it.init() }
    }

    fun loadData(id: Int) {
        // A missing stored token throws here, before any request is built.
        val token = PrefManager.with(activity).token!!
        AndroidNetworking.get(Constant.KEGIATAN + "/" + id)
                .addHeaders(mapOf(
                        "Authorization" to "${token.tokenType} ${token.accessToken}",
                        "Accept" to "application/json"
                ))
                .setPriority(Priority.MEDIUM)
                .setTag("DetailKegiatanPresenter")
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        RxScheduler.runOnUi(Action1 {
                            // The "data" field is read as a JSON string and parsed by Gson into a
                            // KegiatanItem; a null response or a missing "data" key throws inside
                            // this UI-thread block.
                            val data = Gson().fromJson<KegiatanItem>(response!!.getString("data"), KegiatanItem::class.java)
                            ifViewAttached({ it.dataLoaded(data) })
                        })
                    }

                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi(Action1 {
                            Utils.errorHandler(activity, anError)
                            ifViewAttached {
                                // Only the message text reaches the view here, or a generic text
                                // when it has none. The komentar callbacks pass the whole ANError
                                // instead.
                                it.dataFailedLoad(anError?.message ?: "Terjadi kesalahan")
                            }
                        })
                    }
                })
    }

    fun loadKomentar(id: Int, page: Int){
        val token = PrefManager.with(activity).token!!
        // For id 5 and page 2 the request goes to KEGIATAN + "/5/komentar" with query page=2.
        AndroidNetworking.get(Constant.KEGIATAN + "/" + id + "/komentar")
                .addHeaders(mapOf(
                        "Authorization" to "${token.tokenType} ${token.accessToken}",
                        "Accept" to "application/json"
                ))
                .addQueryParameter("page", page.toString())
                .setPriority(Priority.MEDIUM)
                .setTag("getKomentar")
                .build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String?) {
                        Log.e("getKomentar", response)
                        RxScheduler.runOnUi(Action1 {
                            try {
                                val jsonObject = JSONObject(response)
                                // The anonymous TypeToken subclass keeps the generic
                                // ArrayList<Komentar> type at runtime, so Gson builds Komentar
                                // elements instead of untyped maps.
                                val type = object : TypeToken<ArrayList<KegiatanItem.Komentar>>() {}.type
                                val data = Gson().fromJson<ArrayList<KegiatanItem.Komentar>>(jsonObject.getString("data"), type)
                                // Pagination sits under meta.pagination in the reply and is read
                                // as a string, then parsed separately from the data list.
                                val pagination = Gson().fromJson<Pagination>(jsonObject.getJSONObject("meta").getString("pagination"), Pagination::class.java)

                                ifViewAttached({ it.komentarLoaded(data, pagination) })
                            } catch (ex: JSONException){
                                System.out.print(ex.toString())
                                ifViewAttached({ it.komentarFailedToLoad(null) })
                            }
                        })
                    }

                    override fun onError(anError: ANError?) {
                        Log.e("getKomentar", "error")
                        RxScheduler.runOnUi(Action1 {
                            // The view is told first and errorHandler runs second, the reverse of
                            // the order in loadData.
                            ifViewAttached({ it.komentarFailedToLoad(anError!!) })
                            Utils.errorHandler(activity, anError)
                        })
                    }
                })
    }

    fun sendKomentar(komentar: String, id: Int) {
        val token = PrefManager.with(activity).token!!
        // The comment text goes as a form body field named "komentar"; the request tag equals the
        // one in loadKomentar, so cancelling by that tag covers both.
        AndroidNetworking.post(Constant.KEGIATAN + "/" + id + "/komentar")
                .addHeaders(mapOf(
                        "Authorization" to "${token.tokenType} ${token.accessToken}",
                        "Accept" to "application/json"
                ))
                .addBodyParameter("komentar", komentar)
                .setPriority(Priority.MEDIUM)
                .setTag("getKomentar")
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        RxScheduler.runOnUi(Action1 {
                            // Success depends only on the presence of a "success" key, not on its
                            // value, so a reply with "success": false still reaches komentarSent.
                            if (response!!.has("success"))
                                ifViewAttached({ it.komentarSent() })
                            else
                                ifViewAttached({ it.komentarFailedToSend(null) })
                        })
                    }

                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi(Action1 {
                            ifViewAttached({ it.komentarFailedToSend(anError) })
                            Utils.errorHandler(activity, anError)
                        })
                    }
                })
    }
}
