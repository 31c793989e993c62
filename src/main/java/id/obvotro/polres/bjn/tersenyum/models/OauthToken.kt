package id.obvotro.polres.bjn.tersenyum.models

import com.google.gson.annotations.SerializedName

/**
 * The password-grant answer of user/auth; requests send "tokenType accessToken" as Authorization.
 */
data class OauthToken(
    @SerializedName("token_type")
    var tokenType: String?,
    @SerializedName("expires_in")
    var expiresIn: Long?,
    @SerializedName("access_token")
    var accessToken: String?,
    @SerializedName("refresh_token")
    var refreshToken: String?
)
