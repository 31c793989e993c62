/*
 * Callbacks the profile presenter uses to set up the screen and report photo-update and menu
 * results.
 */
package id.obvotro.polres.bjn.tersenyum.profile

import com.hannesdorfmann.mosby3.mvp.MvpView

interface ProfileView : MvpView {
    fun init()
    fun updateProfilSuccess()
    fun updateProfileFailure(err: String)
    fun initMenu(list: List<AdapterMenuProfil.ItemMenuProfil>)
}
