/*
 * Callbacks the login presenter calls on the UI thread as each network step finishes.
 */
package id.obvotro.polres.bjn.tersenyum.login

import com.hannesdorfmann.mosby3.mvp.MvpView

interface LoginView : MvpView {
    fun init()
    fun tokenFetchSuccess()
    fun tokenFetchFailure(error: String?)
    fun fcmUpdated()
    fun userInfoFetchSuccess()
    fun userInfoFetchFailure(error: String)
}
