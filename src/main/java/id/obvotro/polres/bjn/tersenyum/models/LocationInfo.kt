/*
 * Holds one location: country, country code, latitude and longitude, city and street address.
 */
package id.obvotro.polres.bjn.tersenyum.models

data class LocationInfo(
    var country: String,
    var countrycode: String,
    var latitude: Double,
    var longitude: Double,
    var city: String,
    var address: String
)
