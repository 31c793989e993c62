// Stand-in for Leku's LocationPickerActivity: only the members this app calls, written from its callers. No map can
// be shown here: when started it answers RESULT_OK at once with the device's last known location and its address
// (Geocoder when present, else "lat, lng"), or RESULT_CANCELED when no location is known. The Builder's options
// all concern the map screen, so they change nothing.
package com.schibstedspain.leku

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import com.google.android.gms.location.LocationServices

class LocationPickerActivity : Activity() {
    companion object {
        const val LATITUDE = "latitude"
        const val LONGITUDE = "longitude"
        const val LOCATION_ADDRESS = "location_address"
    }

    class Builder {
        fun withGeolocApiKey(apiKey: String) = this
        fun withDefaultLocaleSearchZone() = this
        fun shouldReturnOkOnBackPressed() = this
        fun withStreetHidden() = this
        fun withCityHidden() = this
        fun withZipCodeHidden() = this
        fun withSatelliteViewHidden() = this
        fun withGoogleTimeZoneEnabled() = this
        fun withVoiceSearchHidden() = this
        fun withUnnamedRoadHidden() = this
        fun build(context: Context) = Intent(context, LocationPickerActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val location = LocationServices.lastKnown(this)
        if (location == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        // The Geocoder may ask a server, so it runs off the main thread.
        Thread {
            val address = addressOf(location) ?: "${location.latitude}, ${location.longitude}"
            runOnUiThread {
                setResult(RESULT_OK, Intent()
                    .putExtra(LATITUDE, location.latitude)
                    .putExtra(LONGITUDE, location.longitude)
                    .putExtra(LOCATION_ADDRESS, address))
                finish()
            }
        }.start()
    }

    @Suppress("DEPRECATION")
    private fun addressOf(location: Location): String? =
        if (!Geocoder.isPresent()) null
        else try {
            Geocoder(this).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()?.getAddressLine(0)
        } catch (e: Exception) {
            null
        }
}
