/*
 * Callbacks SplashPresenter uses to report startup results; it never calls showMainActivity,
 * permissionAllowed or permissionDenied itself.
 */
package id.obvotro.polres.bjn.tersenyum.splash

import com.hannesdorfmann.mosby3.mvp.MvpView

interface SplashView : MvpView {
    fun init()

    fun showLoginActivity()

    fun showMainActivity()

    fun tokenNotNull()

    fun permissionAllowed()

    fun permissionDenied()

    fun fcmUpdated()

    fun userInfoSuccess()

    fun userInfoFailure()

}
