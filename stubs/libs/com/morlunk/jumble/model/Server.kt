// Replacement of the Jumble (Mumble client) library's Server: only the members this app calls, written from its callers.
package com.morlunk.jumble.model

import android.os.Parcel
import android.os.Parcelable

class Server(val id: Long, val name: String?, val host: String?, val port: Int, val username: String?, val password: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id); dest.writeString(name); dest.writeString(host)
        dest.writeInt(port); dest.writeString(username); dest.writeString(password)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Server> {
            override fun createFromParcel(p: Parcel) =
                Server(p.readLong(), p.readString(), p.readString(), p.readInt(), p.readString(), p.readString())
            override fun newArray(size: Int) = arrayOfNulls<Server>(size)
        }
    }
}
