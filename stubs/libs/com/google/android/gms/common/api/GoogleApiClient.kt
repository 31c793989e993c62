// Replacement of Google Play services' GoogleApiClient: only the members this app calls, written from its callers.
// No Play services here: connecting always succeeds, reported on the main thread like the real client.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.common.ConnectionResult

class Api(val name: String)

class GoogleApiClient private constructor(val context: Context, private val callbacks: List<ConnectionCallbacks>) {
    interface ConnectionCallbacks {
        fun onConnected(bundle: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(result: ConnectionResult)
    }

    var isConnected = false
        private set
    private val handler = Handler(Looper.getMainLooper())
    private val onConnect = Runnable {
        isConnected = true
        callbacks.forEach { it.onConnected(null) }
    }

    fun connect() {
        if (!isConnected) { handler.removeCallbacks(onConnect); handler.post(onConnect) }
    }

    fun disconnect() {
        handler.removeCallbacks(onConnect)
        isConnected = false
    }

    class Builder(private val context: Context) {
        private val callbacks = ArrayList<ConnectionCallbacks>()
        private var managedBy: FragmentActivity? = null

        /** Every API is available here, and connecting never fails, so the API and failure listeners need no keeping. */
        fun addApi(api: Api) = this
        fun addConnectionCallbacks(c: ConnectionCallbacks) = apply { callbacks.add(c) }
        fun addOnConnectionFailedListener(l: OnConnectionFailedListener) = this

        /** Connects while the activity is started and disconnects when it stops. */
        fun enableAutoManage(activity: FragmentActivity, listener: OnConnectionFailedListener?) = apply { managedBy = activity }

        fun build(): GoogleApiClient {
            val client = GoogleApiClient(context, callbacks.toList())
            managedBy?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) client.connect()
                else if (event == Lifecycle.Event.ON_STOP) client.disconnect()
            })
            return client
        }
    }
}
