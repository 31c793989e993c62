/*
 * Implemented by MumbleService. There, setSuppressNotifications and clearChatNotifications each
 * rebuild or cancel the status notification at once.
 */
package id.obvotro.polres.bjn.tersenyum.mumble

import com.morlunk.jumble.IJumbleSession
import com.morlunk.jumble.JumbleService
import com.morlunk.jumble.model.Server
import com.morlunk.jumble.util.JumbleObserver

/** What the HT screen uses of the bound voice service. */
interface IMumbleService {
    val isConnected: Boolean
    val session: IJumbleSession?
    val connectionState: JumbleService.ConnectionState
    val targetServer: Server
    fun registerObserver(observer: JumbleObserver)
    fun unregisterObserver(observer: JumbleObserver)
    fun disconnect()
    fun setSuppressNotifications(suppress: Boolean)
    fun clearChatNotifications()
}
