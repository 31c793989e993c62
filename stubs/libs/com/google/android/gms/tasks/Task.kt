// Replacement of Google Play services' Task and OnSuccessListener: only the members this app calls, written from its callers.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T?)
}

/** A task that has already succeeded with [result]; listeners hear it on the main thread. */
class Task<T>(private val result: T?) {
    /** The listener is dropped if the activity is destroyed before the result is delivered. */
    fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { if (!activity.isDestroyed) listener.onSuccess(result) }
        return this
    }
}
