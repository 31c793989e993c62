/*
 * A FloatingActionButton forced to a square whose side is the measured width.
 */
package id.obvotro.polres.bjn.tersenyum.widget

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.floatingactionbutton.FloatingActionButton

class SquareFAB: FloatingActionButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attr: AttributeSet) : super(context, attr)

    constructor(context: Context, attributes: AttributeSet, defStyle: Int): super(context, attributes, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth

        scaleX = scaleX
        // Copying scaleX into scaleY keeps the scale uniform.
        scaleY = scaleX

        // After the parent measures, height is replaced by width, so a 56 by 40 result becomes 56
        // by 56.
        setMeasuredDimension(width,width)

    }

}
