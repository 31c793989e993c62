/*
 * A long press opens the video call web view screen from the main activity.
 */
package id.obvotro.polres.bjn.tersenyum.main

import android.content.Intent
import android.view.View
import id.obvotro.polres.bjn.tersenyum.vcwebview.VCWebviewActivity as VideoCallActivity

internal class VideoCallLongClickListener(private val activity: MainActivity) : View.OnLongClickListener {
    /**
     * Returning true consumes the long press, so no click follows it.
     */
    override fun onLongClick(view: View?): Boolean {
        activity.startActivity(Intent(activity,VideoCallActivity::class.java))
        return true
    }
}
