// Replacement of the Jumble (Mumble client) library's IUser, IChannel and TalkState: only the members this app calls.
package com.morlunk.jumble.model

enum class TalkState { PASSIVE, TALKING, WHISPERING, SHOUTING }

interface IUser {
    val session: Int
    val name: String
    val talkState: TalkState
}

interface IChannel {
    val id: Int
    val users: List<IUser>
    val subchannels: List<IChannel>
}
