/*
 * Fetches one location fix through Google Play services and passes it to an optional callback. The
 * constructor builds the GoogleApiClient and starts connecting right away. When the connection
 * comes up, onConnected reads the last known location, passes it on and disconnects, so each
 * instance delivers at most one reading. GPSCoordinates is a separate holder for a position's
 * values.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.os.Bundle

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices

class SingleShotLocationProvider(private var context: Context, private var callback: LocationCallback? = null) : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private var googleApiClient: GoogleApiClient


    interface LocationCallback {
        fun onNewLocationAvailable(location: Location?)
    }

    init {
        googleApiClient = GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build()
        googleApiClient.connect()

    }

    // Reports the last known location once, then disconnects
    @SuppressLint("MissingPermission")
    fun requestSingleUpdate() {
        // The last known location can be null, for example when no fix has been recorded yet, and
        // it is passed to the callback unchanged.
        val theLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
        callback?.onNewLocationAvailable(theLocation)
        // Nothing here reconnects the client, so another reading needs a new provider instance.
        if (googleApiClient.isConnected)
            googleApiClient.disconnect()
    }

    @SuppressLint("MissingPermission")
    override fun onConnected(p0: Bundle?) {
        requestSingleUpdate()
    }

    override fun onLocationChanged(location: Location?) {
        TODO("not implemented")
    }

    override fun onConnectionSuspended(p0: Int) {
        TODO("not implemented")
    }

    override fun onProviderDisabled(provider: String?) {
        TODO("not implemented")
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        TODO("not implemented")
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
        TODO("not implemented")
    }

    override fun onProviderEnabled(provider: String?) {
        TODO("not implemented")
    }

    class GPSCoordinates {
        /**
         * Each field starts at -1, and both constructors overwrite it.
         */
        var longitude: Float = -1f
        var latitude: Float = -1f
        var altitude: Float = -1f
        var acc: Float = -1f

        /**
         * Double inputs are narrowed to Float, which loses precision beyond about seven
         * significant digits; latitude is the first parameter even though longitude is assigned
         * first.
         */
        constructor(theLatitude: Double, theLongitude: Double, theAltitude: Double, theAccuracy: Double) {
            longitude = theLongitude.toFloat()
            latitude = theLatitude.toFloat()
            altitude = theAltitude.toFloat()
            acc = theAccuracy.toFloat()
        }

        constructor(theLatitude: Float, theLongitude: Float, theAltitude: Float, theAccuracy: Float) {
            longitude = theLongitude
            latitude = theLatitude
            altitude = theAltitude
            acc = theAccuracy
        }

    }

}
