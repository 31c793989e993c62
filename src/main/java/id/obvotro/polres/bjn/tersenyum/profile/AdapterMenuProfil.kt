/*
 * Shows profile menu entries, each an icon and a title, through a RecyclerAdapter.
 * onCreateItemView builds an ItemMenuProfilView that inflates its own layout, and onBindItemView
 * fills that view from the item at the given position.
 */
package id.obvotro.polres.bjn.tersenyum.profile

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.github.stephenvinouze.advancedrecyclerview.core.adapters.RecyclerAdapter

import id.obvotro.polres.bjn.tersenyum.R

class AdapterMenuProfil : RecyclerAdapter<AdapterMenuProfil.ItemMenuProfil>() {

    data class ItemMenuProfil(var id: Int, var nama: String, var icon: Drawable)

    override fun onBindItemView(view: View, position: Int) {
        /**
         * The type check skips binding for any view that onCreateItemView did not create.
         */
        if (view is ItemMenuProfilView) {
            view.bind(items[position])
        }
    }

    override fun onCreateItemView(parent: ViewGroup, viewType: Int): View {
        return ItemMenuProfilView(parent.context)
    }

    class ItemMenuProfilView @JvmOverloads constructor(
            context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

        init {
            // Passing true for attachToRoot puts the layout's children inside this FrameLayout, so
            // bind can find them by id.
            LayoutInflater.from(context).inflate(R.layout.item_menu_profil, this, true)
        }

        fun bind(itemMenuProfil: ItemMenuProfil) {
            findViewById<ImageView>(R.id.icon).setImageDrawable(itemMenuProfil.icon)
            findViewById<TextView>(R.id.judul).text = itemMenuProfil.nama
        }
    }
}
