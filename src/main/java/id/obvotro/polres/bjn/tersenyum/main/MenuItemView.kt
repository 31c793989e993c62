/*
 * Row view for one menu entry: it inflates layout_main_menu into itself once at construction, and
 * bind then copies a MenuItem's title and icon resource into that layout.
 */
package id.obvotro.polres.bjn.tersenyum.main

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.models.MenuItem

class MenuItemView@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_main_menu, this, true)
    }

    fun bind(menu: MenuItem){
        // The views are looked up again on every bind rather than kept in fields.
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = menu.title

        findViewById<ImageView>(R.id.imgIcon).setImageResource(menu.icon)

    }


}
