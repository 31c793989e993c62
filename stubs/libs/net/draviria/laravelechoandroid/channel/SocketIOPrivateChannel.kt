// Replacement of the Laravel Echo Android client's private channel: only the members this app calls, written from its
// callers, on io.socket:socket.io-client (Laravel Echo server protocol: "subscribe" with channel and auth headers).
package net.draviria.laravelechoandroid.channel

import io.socket.client.Socket
import net.draviria.laravelechoandroid.EchoCallback
import net.draviria.laravelechoandroid.EchoOptions
import org.json.JSONObject

class SocketIOPrivateChannel internal constructor(private val socket: Socket, val name: String, private val options: EchoOptions) {
    init {
        subscribe()
        socket.on(Socket.EVENT_RECONNECT) { subscribe() }
    }

    private fun subscribe() {
        val auth = JSONObject().put("headers", JSONObject(options.headers as Map<*, *>))
        socket.emit("subscribe", JSONObject().put("channel", name).put("auth", auth))
    }

    /**
     * Calls back with the event's arguments (channel, payload) for this channel's events. A name starting with "." or
     * "\" is taken without that character; any other is put in the App.Events namespace, as Laravel Echo does.
     */
    fun listen(event: String, callback: EchoCallback): SocketIOPrivateChannel {
        val name = if (event.startsWith(".") || event.startsWith("\\")) event.substring(1)
        else "App.Events.$event".replace('.', '\\')
        socket.on(name) { args -> if (args.isNotEmpty() && args[0] == this.name) callback.call(args) }
        return this
    }
}
