/*
 * Wraps the private "setting" SharedPreferences file as typed properties: each read goes straight
 * to storage and each write is saved asynchronously with apply(). Plain values use one key each
 * with a fixed default. The token, the user info and the two lists are stored as Gson JSON strings
 * and parsed again on every read, so a returned object is a fresh copy, and changing it stores
 * nothing until it is assigned back to the property. with() just builds a new instance around the
 * given context.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import id.obvotro.polres.bjn.tersenyum.models.ChannelsItams
import id.obvotro.polres.bjn.tersenyum.models.DinasItem
import id.obvotro.polres.bjn.tersenyum.models.OauthToken
import id.obvotro.polres.bjn.tersenyum.models.UserInfo

class PrefManager(private var context: Context) {

    companion object {
        fun with(context: Context) = PrefManager(context)
    }

    private var pref: SharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE)

    var jobIdTracking: Int
        get() = pref.getInt("jobIdTracking", -1)
        set(value) = pref.edit().putInt("jobIdTracking", value).apply()

    // Notifications are kept as one string, separated by "|"
    var notification: String?
        get() = pref.getString("notifications", "")
        set(value) {
            // Assigning null clears the stored string; any other value is added after a "|" to
            // what is already there, so starting from the empty default, setting "a" and then "b"
            // stores "|a|b".
            if (value == null) pref.edit().remove("notifications").apply()
                    else {
                val notifs = "${this.notification}|$value"
                pref.edit().putString("notifications", notifs).apply()
            }
        }

    var fcmId: String?
        get() = pref.getString("fcm-id", null)
        set(value) = pref.edit().putString("fcm-id", value).apply()

    var token: OauthToken?
        get() = Gson().fromJson(pref.getString("token", null), OauthToken::class.java)
        set(value) = pref.edit().putString("token", Gson().toJson(value)).apply()

    var userInfo: UserInfo?
        get() = Gson().fromJson(pref.getString("userInfo", null), UserInfo::class.java)
        set(value) = pref.edit().putString("userInfo", Gson().toJson(value)).apply()

    /**
     * When the owner type is "bhabin", the nested personil record is returned instead of the
     * top-level pemilik; each userInfo access here parses the stored JSON again.
     */
    val pemilik: UserInfo.Pemilik?
        get() = when (userInfo?.jenisPemilik) {
            "bhabin" -> userInfo?.pemilik?.personil
            else -> userInfo?.pemilik
        }

    var listDinas: List<DinasItem>
        get() = Gson().fromJson<List<DinasItem>>(pref.getString("listDinas", "[]"), object : TypeToken<List<DinasItem>>() {}.type)
        set(value) = pref.edit().putString("listDinas", Gson().toJson(value)).apply()

    var info: String
        get() = pref.getString("informasi", "") ?: ""
        set(value) = pref.edit().putString("informasi", value).apply()


    var notif: Boolean
        get() = pref.getBoolean("notif", true)
        set(value) = pref.edit().putBoolean("notif", value).apply()

    var notifBisu: Boolean
        get() = pref.getBoolean("notif-bisu", false)
        set(value) = pref.edit().putBoolean("notif-bisu", value).apply()

    var notifGetar: Boolean
        get() = pref.getBoolean("notif-getar", true)
        set(value) = pref.edit().putBoolean("notif-getar", value).apply()

    var listChannels: List<ChannelsItams>
        get() = Gson().fromJson<List<ChannelsItams>>(pref.getString("listChannels","[]"), object : TypeToken<List<ChannelsItams>>() {}.type)
        set(value) = pref.edit().putString("listChannels", Gson().toJson(value)).apply()

}
