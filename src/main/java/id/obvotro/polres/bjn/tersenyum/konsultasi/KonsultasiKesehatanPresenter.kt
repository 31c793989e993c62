/*
 * Presenter for a health consultation chat screen. It finds the user's consultation id, loads its
 * chat page by page and posts new messages. Every request sends an Authorization header built from
 * the stored token's type and access token, and asks for JSON. Each result is passed through
 * RxScheduler.runOnUi to the attached view. The expected order is loadKonsul, then loadChat with
 * the id the view received in setKonsultasi, then sendMessage as the user types. Network errors go
 * first to Utils.errorHandler and then to a view callback.
 */
package id.obvotro.polres.bjn.tersenyum.konsultasi

import android.app.Activity
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.models.Pagination
import org.json.JSONException
import org.json.JSONObject
import rx.functions.Action1
import java.lang.reflect.Type

class KonsultasiKesehatanPresenter: MvpBasePresenter<KonsultasiKesehatanView> {
    /**
     * Set only by the second constructor, so a presenter built with the no-argument constructor
     * throws on any request, since every request reads it.
     */
    private lateinit var activity: Activity

    constructor()

    constructor(activity: Activity): this() {
        this.activity = activity
    }

    fun init() {
        ifViewAttached { v -> v.init() }
    }

    fun loadKonsul() {
        // Requests need a stored token, because the non-null assertions on it throw when it is
        // missing.
        AndroidNetworking
            .get("${Constant.BASE_API}/konsultasi-kesehatan")
            .addHeaders(mapOf(
                Pair("Authorization", "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}"),
                Pair("Accept", "application/json")
            ))
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    val data = response?.optJSONArray("data")
                    RxScheduler.runOnUi(Action1 {
                        // Only the first consultation counts. For example, data
                        // [{"id":7},{"id":3}] gives setKonsultasi(7), while a missing or empty
                        // data array gives konsultasiNull.
                        if(data != null && data.length() > 0) ifViewAttached { view -> view.setKonsultasi(data.getJSONObject(0)?.getInt("id")) }
                        else ifViewAttached { view -> view.konsultasiNull() }
                    })
                }

                override fun onError(anError: ANError?) {
                    RxScheduler.runOnUi(Action1 {
                        // The shared error handler runs before the view hears of the failure.
                        Utils.errorHandler(activity, anError)
                        ifViewAttached { view -> view.loadFailed() }
                    })
                }
            })
    }

    fun sendMessage(message: String) {
        AndroidNetworking
           .post("${Constant.BASE_API}/konsultasi-kesehatan")
            .addHeaders(mapOf(
                Pair("Authorization", "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}"),
                Pair("Accept", "application/json")
            ))
            .addBodyParameter("message", message)
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // The JSON is parsed on the network callback, and only the view call is moved to
                // the UI thread.
                override fun onResponse(response: JSONObject?) {
                    // "data" holds the stored message; without it the message counts as not sent.
                    val chat = Gson().fromJson(response?.optJSONObject("data")?.toString(), KonsultasiKesehatanChatItem::class.java)
                    RxScheduler.runOnUi(Action1 {
                        // The original text goes back with the server's record so the view can
                        // match the reply to what was typed.
                        ifViewAttached { v -> v.messageSent(message, chat) }
                    })
                }

                override fun onError(anError: ANError?) {
                    RxScheduler.runOnUi(Action1 {
                        Utils.errorHandler(activity, anError)
                        ifViewAttached { v -> v.messageSent(message, null) }
                    })
                }
            })
    }

    fun loadChat(idKonsul: Int?, page: Int) {
        AndroidNetworking
            .get("${Constant.BASE_API}/konsultasi-kesehatan/${idKonsul}/chat")
            .addHeaders(mapOf(
                Pair("Authorization", "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}"),
                Pair("Accept", "application/json")
            ))
            .addQueryParameter("page", page.toString())
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    RxScheduler.runOnUi(Action1 {
                        try {
                            // The anonymous TypeToken subclass keeps the full generic list type so
                            // Gson can build chat items instead of plain maps.
                            val kesehatanTypeToken: Type = object : TypeToken<ArrayList<KonsultasiKesehatanChatItem?>?>() {}.type
                            val kesehatanList = Gson().fromJson<ArrayList<KonsultasiKesehatanChatItem>>(response?.getString("data"),kesehatanTypeToken)
                            // The pagination is read out of meta as a string and parsed a second
                            // time into Pagination.
                            val pagination = Gson().fromJson(response?.getJSONObject("meta")?.getString("pagination"), Pagination::class.java)

                            ifViewAttached { v -> v.chatLoaded(kesehatanList, pagination) }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            ifViewAttached { v -> v.loadFailed() }
                        }
                    })
                }

                override fun onError(anError: ANError?) {
                    RxScheduler.runOnUi(Action1 {
                        Utils.errorHandler(activity, anError)
                        ifViewAttached { v -> v.loadFailed() }
                    })
                }
            })
    }
}
