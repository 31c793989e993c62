// Replacement of Google Play services' Places: only the API constants this app adds to its GoogleApiClient.
package com.google.android.gms.location.places

import com.google.android.gms.common.api.Api

object Places {
    @JvmField val GEO_DATA_API = Api("Places.GEO_DATA_API")
    @JvmField val PLACE_DETECTION_API = Api("Places.PLACE_DETECTION_API")
}
