/*
 * Turns one broadcast extra into MumbleService.setTalkingState calls, so any in-app sender of
 * BROADCAST_TALK can drive push-to-talk.
 */
package id.obvotro.polres.bjn.tersenyum.mumble.ipc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import id.obvotro.polres.bjn.tersenyum.mumble.MumbleService

/** Registered by MumbleService while it runs: BROADCAST_TALK with EXTRA_TALK_STATUS ON/OFF switches its talking state. */
class TalkBroadcastReceiver(private val service: MumbleService) : BroadcastReceiver() {
    companion object {
        const val BROADCAST_TALK = "id.obvotro.polres.bjn.tersenyum.BROADCAST_TALK"
        const val EXTRA_TALK_STATUS = "talk_status"
        const val TALK_STATUS_ON = "on"
        const val TALK_STATUS_OFF = "off"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Broadcasts with another action are ignored.
        if (intent?.action != BROADCAST_TALK) return
        // A missing or unknown status value leaves the talking state unchanged.
        when (intent.getStringExtra(EXTRA_TALK_STATUS)) {
            TALK_STATUS_ON -> service.setTalkingState(true)
            TALK_STATUS_OFF -> service.setTalkingState(false)
        }
    }
}
