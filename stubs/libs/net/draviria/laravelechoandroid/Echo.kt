// Replacement of the Laravel Echo Android client (Echo, EchoOptions, EchoCallback): only the members this app calls,
// written from its callers, on io.socket:socket.io-client speaking the Laravel Echo server's socket.io protocol.
package net.draviria.laravelechoandroid

import io.socket.client.IO
import io.socket.client.Socket
import net.draviria.laravelechoandroid.channel.SocketIOPrivateChannel

fun interface EchoCallback {
    fun call(args: Array<out Any?>)
}

class EchoOptions {
    var host: String = ""
    /** Sent as auth.headers when subscribing to private channels, e.g. Authorization. */
    var headers: MutableMap<String, String> = HashMap()
}

class Echo(private val options: EchoOptions) {
    private val socket: Socket by lazy { IO.socket(options.host) }
    private val channels = HashMap<String, SocketIOPrivateChannel>()

    /** Opens the socket; success hears the connect event's arguments, error those of a failed connect. */
    fun connect(success: EchoCallback, error: EchoCallback) {
        socket.on(Socket.EVENT_CONNECT) { success.call(it) }
        socket.on(Socket.EVENT_CONNECT_ERROR) { error.call(it) }
        socket.connect()
    }

    /** Closes the socket, so no channel hears anything more. */
    fun disconnect() {
        socket.disconnect()
    }

    /** The channel "private-<name>", subscribed once and kept for later calls with the same name. */
    fun privateChannel(name: String): SocketIOPrivateChannel =
        channels.getOrPut(name) { SocketIOPrivateChannel(socket, "private-$name", options) }
}
