/*
 * Holds one channel record that Gson fills from the JSON keys channel_id, parent_id and name.
 */
package id.obvotro.polres.bjn.tersenyum.models

import com.google.gson.annotations.SerializedName

data class ChannelsItams(

    @SerializedName("channel_id")
    var channelId: Int,

    @SerializedName("parent_id")
    var parentId: Int,

    @SerializedName("name")
    var name: String
)
