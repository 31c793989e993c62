/*
 * Runs the splash screen's startup checks: it reads the stored token through PrefManager, then
 * uses that token as the Authorization header to post the device timezone and to fetch the user
 * profile, reporting each outcome to SplashView. Every network callback goes through
 * RxScheduler.runOnUi before it touches the view or the preferences. sendToken and loadUser should
 * only run after checkUserHasLogin has found a token, because both dereference it with !!.
 */
package id.obvotro.polres.bjn.tersenyum.splash

import android.app.Activity
import android.content.Intent
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.login.LoginActivity
import id.obvotro.polres.bjn.tersenyum.models.UserInfo
import org.json.JSONObject
import rx.functions.Action1
import java.util.TimeZone

class SplashPresenter : MvpBasePresenter<SplashView> {

    /**
     * Only the Activity constructor sets this, so the no-argument constructor leaves any later
     * call that reads it throwing UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity

    constructor() : super()

    constructor(activity: Activity) : this() {
        this.activity = activity
    }

    fun init() {
        ifViewAttached { v -> v.init() }
    }

    fun checkUserHasLogin() {
        // A null token means no stored session, so the view goes to login; otherwise it is told a
        // token exists.
        if (PrefManager.with(activity).token == null) {
            ifViewAttached { v -> v.showLoginActivity() }
        } else {
            ifViewAttached { v -> v.tokenNotNull() }
        }
    }

    fun requestPermission() {
    }

    fun sendTokenToServer() {
        sendToken()
    }

    fun sendToken() {
        // The default zone's ID, for example Asia/Jakarta, becomes the timezone body parameter.
        val tz = TimeZone.getDefault()
        // The header joins token type and access token with a space, e.g. "Bearer abc123".
        AndroidNetworking.post(Constant.USER_FCM)
                .addHeaders(mapOf("Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}", "Accept" to "application/json"))
                .addBodyParameter("timezone", tz.id)
                .setTag("updateFcmId")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        RxScheduler.runOnUi(Action1<Any?> {
                            ifViewAttached { v -> v.fcmUpdated() }
                        })
                    }

                    // Errors also report fcmUpdated, so a failed timezone upload never stops the
                    // splash flow.
                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi(Action1<Any?> {
                            ifViewAttached { v -> v.fcmUpdated() }
                        })
                    }

                })
    }

    fun loadUser() {
        AndroidNetworking.get(Constant.USER_INFO)
                .addHeaders(mapOf("Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}", "Accept" to "application/json"))
                .setTag("getUserInfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        RxScheduler.runOnUi(Action1<Any?> {
                            // The response's data field holds the user JSON, which Gson parses
                            // into UserInfo and stores for later reads.
                            val data: String? = response?.getString("data")
                            PrefManager.with(activity).userInfo = Gson().fromJson(data, UserInfo::class.java)
                            ifViewAttached { v -> v.userInfoSuccess() }
                        })
                    }

                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi(Action1<Any?> {
                            // The generic error handler runs for every failure, the 401 case
                            // included.
                            Utils.errorHandler(activity, anError)
                            if (anError != null && anError.errorCode == 401) {
                                // Unauthorized: clear the stored session and go back to login
                                PrefManager.with(activity).token = null
                                PrefManager.with(activity).userInfo = null
                                // This goes through the activity, not the view, so it happens even
                                // when no view is attached.
                                activity.startActivity(Intent(activity, LoginActivity::class.java))
                                activity.finish()
                            } else {
                                ifViewAttached { v -> v.userInfoFailure() }
                            }
                        })
                    }
                })
    }

}
