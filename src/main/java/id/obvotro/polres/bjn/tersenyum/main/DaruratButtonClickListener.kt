/*
 * Turns taps on one button into two gestures: a lone tap reports onCenterButtonCliecOnce after 300
 * ms, while three taps inside a one-second window report onDaruratButtonClick and lock the button
 * for five seconds. A shared Handler and downCount carry the state between clicks.
 */
package id.obvotro.polres.bjn.tersenyum.main

import android.os.Handler
import android.view.View

class DaruratButtonClickListener(listener: DaruratOnClickListener?): View.OnClickListener{

    private val listener: DaruratOnClickListener? = listener
    private var downCount = 0
    private val handler = Handler()
    private var postDelayedRunnable: Runnable? = null

    /**
     * A second tap cancels this, so two quick taps fire nothing at all.
     */
    private val onceClickDelayed = Runnable {
        listener?.onCenterButtonCliecOnce()
    }

    override fun onClick(view: View) {

        // The first tap opens a 1000 ms window that resets the count, so taps at 0 and 1100 ms
        // each count as a first tap.
        if(downCount == 0) {
            postDelayedRunnable = Runnable {
                downCount = 0
            }
            handler.postDelayed(postDelayedRunnable, 1000)
        }

        downCount++

        if(downCount == 3) {
            listener!!.let { x->
                x.disableButton()

                val daruratButtonEnable = Runnable{
                    x.enableButton()
                }
                handler.postDelayed(daruratButtonEnable, 5000)
            }
            downCount = 0
            handler.removeCallbacks(postDelayedRunnable)
            listener.onDaruratButtonClick()
        }

        if(downCount > 1)
            handler.removeCallbacks(onceClickDelayed)

        if(downCount == 1)
            handler.postDelayed(onceClickDelayed, 300)

    }


    interface DaruratOnClickListener{
        fun onCenterButtonCliecOnce()
        fun onDaruratButtonClick()
        fun disableButton()
        fun enableButton()
    }

}
