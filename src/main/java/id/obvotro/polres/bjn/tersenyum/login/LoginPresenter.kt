/*
 * Runs a login flow as three HTTP calls made with AndroidNetworking: a password-grant token
 * request, a post of the device timezone, and a user-info fetch. Every callback switches to the UI
 * through RxScheduler.runOnUi before it notifies the attached LoginView. Results are saved through
 * PrefManager. The token that doLogin saves is read by sendTokenToServer and loadUserData to build
 * their Authorization header, so doLogin must succeed before either of them runs.
 */
package id.obvotro.polres.bjn.tersenyum.login

import android.app.Activity
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.google.gson.Gson
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.models.OauthToken
import id.obvotro.polres.bjn.tersenyum.models.UserInfo
import org.json.JSONObject
import rx.functions.Action1
import java.util.TimeZone

class LoginPresenter : MvpBasePresenter<LoginView> {

    /**
     * Set only by the one-argument constructor. After the no-argument constructor, any request
     * method fails as soon as it reads this field.
     */
    private lateinit var activity: Activity

    constructor()

    constructor(activity: Activity) {
        this.activity = activity
    }

    fun init() {
        ifViewAttached { view -> view.init() }
    }

    /**
     * A parsed response of null triggers neither view callback, so the view gets no answer in that
     * case.
     */
    fun doLogin(username: String, password: String) {
        AndroidNetworking.post(Constant.USER_TOKEN)
                .addBodyParameter(
                        mapOf(
                                "username" to username,
                                "password" to password,
                                "client_id" to "YOUR_CLIENT_ID",
                                "client_secret" to "YOUR_CLIENT_SECRET",
                                "grant_type" to "password"
                        )
                ).addHeaders("Accept", "application/json")
                .setTag("LoginPresenter")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsObject(OauthToken::class.java, object: ParsedRequestListener<OauthToken> {
                    override fun onResponse(response: OauthToken?) {
                        if (response != null) {
                            // The token is stored before the view is notified, so code reacting to
                            // tokenFetchSuccess can already call the methods that read it.
                            PrefManager.with(activity).token = response
                            RxScheduler.runOnUi(Action1<Any> {
                                ifViewAttached { view -> view.tokenFetchSuccess() }
                            })
                        }
                    }

                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi(Action1<Any> {
                            // The shared error handler runs first, then the view gets the error
                            // message, which can be null.
                            Utils.errorHandler(activity, anError)
                            ifViewAttached { view -> view.tokenFetchFailure(anError?.message) }
                        })
                    }

                })
    }

    /**
     * Throws if no token is stored. The body holds only the default timezone id, for example
     * "Asia/Jakarta".
     */
    fun sendTokenToServer() {

        val timeZone = TimeZone.getDefault()

        AndroidNetworking.post(Constant.USER_FCM)
                .addHeaders(mapOf(
                        "Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}",
                        "Accept" to "application/json"
                ))
                .addBodyParameter("timezone", timeZone.id)
                .setTag("updateFcmId")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        RxScheduler.runOnUi(Action1<Any> {
                            ifViewAttached { view -> view.fcmUpdated() }
                        })
                    }

                    // Failure calls the same fcmUpdated as success, so the view cannot tell them
                    // apart and goes on either way.
                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi(Action1<Any> {
                            ifViewAttached { view -> view.fcmUpdated() }
                        })
                    }

                })
    }

    fun loadUserData() {
        AndroidNetworking.get(Constant.USER_INFO)
                .addHeaders(mapOf(
                        "Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}",
                        "Accept" to "application/json"
                ))
                .setTag("getUserInfo")
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(object: JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        RxScheduler.runOnUi(Action1<Any> {
                            // The "data" field is read as a string and parsed into UserInfo by
                            // Gson on the UI thread. A missing key throws here.
                            val d = response!!.getString("data")
                            PrefManager.with(activity).userInfo = Gson().fromJson(d, UserInfo::class.java)

                            ifViewAttached { view -> view.userInfoFetchSuccess() }
                        })
                    }

                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi(Action1<Any> {
                            Utils.errorHandler(activity, anError)
                            // A fixed fallback text is used because userInfoFetchFailure needs a
                            // non-null String.
                            ifViewAttached { view -> view.userInfoFetchFailure(anError?.message ?: "Terjadi kesalahan") }
                        })
                    }

                })
    }

}
