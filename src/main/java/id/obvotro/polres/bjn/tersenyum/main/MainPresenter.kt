/*
 * Acts as the presenter for the main screen: it calls the backend through AndroidNetworking,
 * stores results in PrefManager and reports back to the attached MainView through ifViewAttached,
 * so calls made while no view is attached only skip the view step. Every request builds the same
 * Authorization and Accept headers from the saved token. The device position is shared through
 * BaseApplication.lat, lng and acc, which checkDarurat fills in and sendDarurat reads. The
 * activity must be supplied through the one-argument constructor before any method that touches
 * it, and most callbacks switch to the UI thread with RxScheduler.runOnUi before showing anything.
 */
package id.obvotro.polres.bjn.tersenyum.main

import android.app.Activity
import android.app.AlertDialog
import android.location.Location
import android.view.View
import android.widget.Toast
import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import id.obvotro.polres.bjn.tersenyum.BaseApplication
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.SingleShotLocationProvider
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.models.InformasiItem
import id.obvotro.polres.bjn.tersenyum.models.MenuItem
import id.obvotro.polres.bjn.tersenyum.models.UserInfo
import id.obvotro.polres.bjn.tersenyum.mumble.MumbleSettings
import id.obvotro.polres.bjn.tersenyum.mumble.utils.MumbleCertificateGenerateTask
import org.json.JSONObject
import rx.functions.Action1

class MainPresenter : MvpBasePresenter<MainView> {
    /**
     * Left unset by the no-argument constructor, so any method reading it on such an instance
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity

    companion object {
        var TAG: String = MainPresenter::class.java.simpleName
    }

    constructor() : super()

    constructor(activity: Activity) : this() {
        this.activity = activity
    }

    fun requestPermissions() {
        ifViewAttached { it.requestPermission() }
    }

    fun loadUserInfo() {
        // The Authorization header is "<tokenType> <accessToken>" from the saved token.
        // token!! throws if no token is stored, so a login must come first.
        AndroidNetworking.get(Constant.USER_INFO)
                .addHeaders(mapOf("Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}",
                        "Accept" to "application/json"))
                .setTag("getUserInfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    // response!! throws on a null body, and getString throws JSONException when
                    // there is no "data" key.
                    override fun onResponse(response: JSONObject?) {
                        RxScheduler.runOnUi(Action1 {
                            val data = response!!.getString("data")
                            // The user info is saved before userLoaded is called, so the view can
                            // read it back from PrefManager at that point.
                            PrefManager.with(activity).userInfo = Gson().fromJson(data, UserInfo::class.java)
                            ifViewAttached {
                                it.userLoaded()
                            }
                        })
                    }

                    // Failures go only to Utils.errorHandler, and the view gets no separate
                    // callback.
                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi(Action1 {
                            Utils.errorHandler(activity, anError)
                        })
                    }
                })
    }

    fun checkDarurat() {

        // A coordinate of exactly 0.0 counts as no known position. If either value is zero, for
        // example lat -7.15 and lng 0.0, a fresh location is requested before sending.
        if (BaseApplication.lat != 0.0 && BaseApplication.lng != 0.0) {
            sendDarurat()
        } else {
            SingleShotLocationProvider(activity, object : SingleShotLocationProvider.LocationCallback {
                override fun onNewLocationAvailable(location: Location?) {
                    // With a null location nothing is sent and the view is never told, so the
                    // request ends silently.
                    if (location == null) {
                        return
                    }
                    // The fix is stored globally, so later calls skip the lookup while both values
                    // stay non-zero.
                    BaseApplication.lat = location.latitude
                    BaseApplication.lng = location.longitude
                    BaseApplication.acc = location.accuracy
                    sendDarurat()
                }
            })
        }
    }

    /**
     * The coordinates go out as the text of Double.toString, for example -7.15 becomes "-7.15".
     * This request uses the same tag, "getUserInfo", as loadUserInfo, so cancelling by that tag
     * affects both.
     */
    fun sendDarurat() {
        AndroidNetworking.post(Constant.DARURAT)
                .addHeaders(mapOf("Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}",
                        "Accept" to "application/json"))
                .addBodyParameter("lat", BaseApplication.lat.toString())
                .addBodyParameter("lng", BaseApplication.lng.toString())
                .addBodyParameter("acc", BaseApplication.acc.toString())
                .setTag("getUserInfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        // Only a body that has a "success" key reaches the view. Any other
                        // successful HTTP reply produces neither onDaruratSuccess nor
                        // onDaruratError.
                        if (response!!.has("success")) {
                            RxScheduler.runOnUi(Action1 {
                                ifViewAttached {
                                    it.onDaruratSuccess()
                                }
                            })
                        }
                    }

                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi(Action1 {
                            // The generic error handling runs first, then the view is told so it
                            // can reset its own state.
                            Utils.errorHandler(activity, anError)
                            ifViewAttached {
                                it.onDaruratError()
                            }
                        })
                    }
                })
    }

    fun initListMenu() {
        // The seven entries have fixed ids 1 to 7 in display order, each paired with its drawable.
        val list = ArrayList<MenuItem>()
        list.add(MenuItem(1, "Laporan Kesehatan", R.drawable.kesehatan))
        list.add(MenuItem(2, "Kegiatan", R.drawable.kegiatan))
        list.add(MenuItem(3, "HT Gateway", R.drawable.ht_gateway))
        list.add(MenuItem(4, "Pengumuman", R.drawable.pengumuman))
        list.add(MenuItem(5, "IMT", R.drawable.imt))
        list.add(MenuItem(6, "MMC", R.drawable.mmc))
        list.add(MenuItem(7, "Konsultasi Kesehatan", R.drawable.konsul))

        ifViewAttached {
            it.setUpMenusItems(list)
        }
    }

    fun setUpMumble() {
        val mumbleSettings = MumbleSettings.getInstance(activity)
        // A client certificate is generated only when the settings say none is in use, so repeated
        // calls do not start a new task once one is set.
        if (!mumbleSettings.isUsingCertificate) {
            MumbleCertificateGenerateTask(activity).execute()
        }
    }

    fun loadInfo() {
        AndroidNetworking.get(Constant.INFORMASI)
                .addHeaders(mapOf("Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}",
                        "Accept" to "application/json"))
                .setTag("GetInformasi")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        // The TypeToken keeps the element type InformasiItem for Gson, which a
                        // plain ArrayList class object would lose.
                        val typeList = object : TypeToken<ArrayList<InformasiItem>>() {}.type
                        val dataList: ArrayList<InformasiItem> = Gson().fromJson(response!!.getString("data"), typeList)
                        // The texts are joined in server order, so items "A" and "B" give "A - B".
                        val info = dataList.joinToString(separator = " - ") {
                            it.informasi as CharSequence
                        }
                        // The joined text is cached before the view is told. This handler is not
                        // wrapped in runOnUi, unlike the other response handlers here.
                        PrefManager.with(activity).info = info

                        ifViewAttached {
                            it.onInfoLoaded(info)
                        }
                    }

                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi(Action1 {
                            Utils.errorHandler(activity, anError)
                            ifViewAttached {
                                it.onInfoFailedToLoad()
                            }
                        })

                    }
                })
    }

    fun init() {
        ifViewAttached {
            it.init()
        }
    }

    /**
     * The loader appears at once. On success the dialog is dismissed and the user info is
     * reloaded. The loader is hidden again only on the failure paths, and null dialog or loader
     * arguments are skipped through safe calls.
     */
    fun ubahProfile(noTelp: String, alamat: String, d: AlertDialog?, loader: LottieAnimationView?) {
        loader?.visibility = View.VISIBLE

        // The endpoint is USER_INFO with "/ubah_profil" added, sending the phone number and
        // address as form fields.
        AndroidNetworking.post(Constant.USER_INFO+"/ubah_profil")
                .addHeaders(mapOf("Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}",
                        "Accept" to "application/json"))
                .addBodyParameter("no_hp",noTelp)
                .addBodyParameter("alamat",alamat)
                .setPriority(Priority.MEDIUM)
                .setTag("Ubah profile")
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        if (response!!.has("success")){
                            Toast.makeText(activity, "Berhasil di ubah",Toast.LENGTH_LONG).show()
                            d?.dismiss()
                            // Reloading ends in userLoaded, so the view shows the updated profile
                            // from the server rather than the values typed in.
                            loadUserInfo()
                        }else {
                            // A reply without "success" keeps the dialog open so the user can try
                            // again.
                            Toast.makeText(activity, "Terjadi kesalahan",Toast.LENGTH_LONG).show()
                            loader?.visibility = View.GONE
                        }
                    }

                    // On a network or HTTP error the dialog also stays open and only the loader is
                    // hidden.
                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi(Action1 {
                            Utils.errorHandler(activity,anError)
                            loader?.visibility = View.GONE
                        })
                    }

                })
    }
}
