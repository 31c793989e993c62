// Replacement of the Jumble (Mumble client) library's IJumbleSession: only the members this app calls.
package com.morlunk.jumble

import com.morlunk.jumble.model.IChannel
import com.morlunk.jumble.model.IUser

interface IJumbleSession {
    fun getSessionUser(): IUser
    fun getChannel(id: Int): IChannel?
    fun joinChannel(id: Int)
    fun setTalkingState(talking: Boolean)
}
