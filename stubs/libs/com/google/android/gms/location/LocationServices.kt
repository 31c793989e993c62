// Replacement of Google Play services' LocationServices (FusedLocationApi, FusedLocationProviderClient): only the members
// this app calls, written from its callers. Answers from android.location.LocationManager's last known locations.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.Task

object LocationServices {
    @JvmField val API = Api("LocationServices.API")
    @JvmField val FusedLocationApi = FusedLocationProviderApi()

    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    /** The newest last known location over the enabled providers, or null when there is none or no permission. */
    internal fun lastKnown(context: Context): Location? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }
}

class FusedLocationProviderApi internal constructor() {
    fun getLastLocation(client: GoogleApiClient): Location? {
        check(client.isConnected) { "GoogleApiClient is not connected yet." }
        return LocationServices.lastKnown(client.context)
    }
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    val lastLocation: Task<Location>
        get() = Task(LocationServices.lastKnown(context))
}
