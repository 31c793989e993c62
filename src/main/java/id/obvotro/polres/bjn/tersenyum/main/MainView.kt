/*
 * Contract a Mosby presenter calls to deliver menus and info text and to report user, permission
 * and emergency request outcomes.
 */
package id.obvotro.polres.bjn.tersenyum.main

import com.hannesdorfmann.mosby3.mvp.MvpView
import id.obvotro.polres.bjn.tersenyum.models.MenuItem

interface MainView: MvpView{

    fun userLoaded()

    fun setUpMenusItems(menu:ArrayList<MenuItem>)

    fun requestPermission()

    fun init()

    fun onInfoFailedToLoad()

    fun onInfoLoaded(info:String)

    fun onDaruratError()
    fun onDaruratSuccess()

}
