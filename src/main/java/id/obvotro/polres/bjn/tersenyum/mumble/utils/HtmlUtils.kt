/*
 * Pulls the host out of an absolute link and gives null on any failure.
 */
package id.obvotro.polres.bjn.tersenyum.mumble.utils

import android.text.TextUtils

import java.net.URI

class HtmlUtils {

    companion object {
        
        fun getHostnameFromLink(link: String): String? {
            if(link.contains("://")) {
                try {
                    val uri = URI.create(link)
                    if(!TextUtils.isEmpty(uri.host)) {
                        return uri.host
                    } else {
                        return null
                    }
                } catch(e: IllegalArgumentException) {
                    return null
                }
            } else {
                return null
            }
        }
    }
    
}
