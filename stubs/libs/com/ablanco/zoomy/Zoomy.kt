// Replacement of Zoomy: only the members this app calls, written from its callers. register() lets the target be
// pinch-zoomed around the fingers (1x to 5x); it springs back to its size when the fingers are lifted.
package com.ablanco.zoomy

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

class Zoomy private constructor() {
    class Builder(private val activity: Activity) {
        private var target: View? = null

        fun target(view: View) = apply { target = view }

        @SuppressLint("ClickableViewAccessibility")
        fun register() {
            val view = target ?: return
            val detector = ScaleGestureDetector(activity, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
                    view.pivotX = d.focusX
                    view.pivotY = d.focusY
                    return true
                }

                override fun onScale(d: ScaleGestureDetector): Boolean {
                    val scale = (view.scaleX * d.scaleFactor).coerceIn(1f, 5f)
                    view.scaleX = scale
                    view.scaleY = scale
                    return true
                }
            })
            view.setOnTouchListener { v, e ->
                detector.onTouchEvent(e)
                v.parent?.requestDisallowInterceptTouchEvent(e.pointerCount > 1)
                if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                    v.animate().scaleX(1f).scaleY(1f).start()
                }
                true
            }
        }
    }
}
