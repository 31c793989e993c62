/*
 * Shows MenuItem entries in a RecyclerView, creating a MenuItemView for every row and filling it
 * from the item at that position.
 */
package id.obvotro.polres.bjn.tersenyum.main

import android.view.View
import android.view.ViewGroup
import com.github.stephenvinouze.advancedrecyclerview.core.adapters.RecyclerAdapter
import id.obvotro.polres.bjn.tersenyum.models.MenuItem

class MenuItemAdapter: RecyclerAdapter<MenuItem>() {

    override fun onBindItemView(view: View, position: Int) {
        // Views of any other type are left unbound.
        if(view is MenuItemView)
            view.bind(items[position])
    }

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): View {
        return MenuItemView(parent.context)
    }



}
