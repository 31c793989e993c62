/*
 * Turns media-button broadcasts into talk broadcasts for TalkBroadcastReceiver. The key code
 * inside the event decides whether talk is switched on or off, and the new intent is sent through
 * the receiving context. Other actions and key codes are only logged.
 */
package id.obvotro.polres.bjn.tersenyum.mumble.ipc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.KeyEvent

open class HeadsetControlReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("HeadsetControlReceiver", intent?.action.toString())
        // Comparing from the constant side means a null intent or action simply fails the test, so
        // the !! below cannot throw on the intent itself.
        if (Intent.ACTION_MEDIA_BUTTON == intent?.action) {
            // The cast throws if the extra is missing, because null cannot be cast to the non-null
            // KeyEvent.
            val event = intent!!
                .getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) as KeyEvent

            Log.e("EVENT!!", event.keyCode.toString())
            Log.e("EVENT!!", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE.toString())

            // Forward the key as a talk on/off broadcast
            if (event.keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                val internalIntent = Intent()
                internalIntent.action = TalkBroadcastReceiver.BROADCAST_TALK
                internalIntent.putExtra(
                    TalkBroadcastReceiver.EXTRA_TALK_STATUS,
                    TalkBroadcastReceiver.TALK_STATUS_ON
                )
                // If the context is null, nothing is sent.
                context?.sendBroadcast(internalIntent)


            } else if (KeyEvent.KEYCODE_SOFT_LEFT == event.keyCode) {
                val internalIntent = Intent()
                internalIntent.action = TalkBroadcastReceiver.BROADCAST_TALK
                internalIntent.putExtra(
                    TalkBroadcastReceiver.EXTRA_TALK_STATUS,
                    TalkBroadcastReceiver.TALK_STATUS_OFF
                )
                context?.sendBroadcast(internalIntent)
            }

        }
    }
}
