/*
 * Loads one page of activity records from the server and hands the result to the attached view.
 * The Activity passed to the secondary constructor supplies the stored token for the Authorization
 * header, so that constructor must be used before loadData. Each outcome is moved to the UI thread
 * and reported through ifViewAttached, so a detached view receives nothing. A 204 becomes
 * noContent, a parsed body becomes dataLoaded, and parse or network failures become dataErrorLoad.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan.list

import android.app.Activity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter

import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.kegiatan.KegiatanItem
import id.obvotro.polres.bjn.tersenyum.models.Pagination

import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class KegiatanPresenter() : MvpBasePresenter<KegiatanView>() {
  constructor(activity: Activity) : this() {
    this.activity = activity
  }

  private lateinit var activity: Activity

  fun init() {
    // Only forwards to the view, and does nothing when no view is attached.
    ifViewAttached { view ->
      view.init()
    }
  }

  fun loadData(page: Int) {
    // The header value is the token type, a space, then the access token, for example "Bearer
    // abc"; results are sorted with the newest waktu_kegiatan first.
    AndroidNetworking.get(Constant.KEGIATAN)
        .addHeaders(
            mapOf(
                "Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(
                    activity).token!!.accessToken}",
                "Accept" to "application/json"))
        .addQueryParameter("page", page.toString())
        .addQueryParameter("sort", "waktu_kegiatan:desc")
        .setPriority(Priority.MEDIUM)
        .setTag("LoadDataKegiatan")
        .build()
        .getAsOkHttpResponse(object : OkHttpResponseListener {
          override fun onResponse(response: Response?) {
            RxScheduler.runOnUi { _ ->
              if (response != null && response.code() == 204) {
                ifViewAttached { v ->
                  v.noContent()
                }
              } else try {
                // The body is expected as {"data":[...],"meta":{"pagination":{...}}}; a body that
                // is not JSON or misses a key throws JSONException, reported as a load error.
                val json = JSONObject(response?.body()?.string())
                // The anonymous TypeToken subclass keeps the generic ArrayList<KegiatanItem> type,
                // so Gson builds the list elements as KegiatanItem.
                val type = object : TypeToken<ArrayList<KegiatanItem>>() {

                }.type

                val list: ArrayList<KegiatanItem> = Gson().fromJson(json.getString("data"), type)
                val paginatiton: Pagination = Gson().fromJson(
                    json.getJSONObject("meta").getString("pagination"), Pagination::class.java)
                ifViewAttached { v ->
                  v.dataLoaded(list, paginatiton)
                }
              } catch (e: JSONException) {
                ifViewAttached { v ->
                  v.dataErrorLoad("Terjadi kesalahan")
                }
              }
            }
          }

          override fun onError(anError: ANError?) {
            RxScheduler.runOnUi {
              // An error without a message is shown with a generic text.
              Utils.errorHandler(activity, anError)
              ifViewAttached { v ->
                v.dataErrorLoad(anError?.message ?: "Terjadi kesalahan")
              }
            }

          }

        })
  }
}
