// Replacement of the Jumble (Mumble client) library's JumbleObserver and JumbleException: only the callbacks this app
// overrides, written from its callers.
package com.morlunk.jumble.util

import com.morlunk.jumble.model.IUser
import java.security.cert.X509Certificate

class JumbleException(message: String) : Exception(message)

open class JumbleObserver {
    open fun onConnecting() {}
    open fun onConnected() {}
    open fun onDisconnected(e: JumbleException?) {}
    open fun onTLSHandshakeFailed(chain: Array<X509Certificate>?) {}
    open fun onPermissionDenied(reason: String?) {}
    open fun onUserTalkStateUpdated(user: IUser?) {}
}
