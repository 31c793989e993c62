// Replacement of Fast Android Networking's listener interfaces: only the members this app calls, written from its callers.
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError
import okhttp3.Response
import org.json.JSONObject

interface JSONObjectRequestListener {
    fun onResponse(response: JSONObject?)
    fun onError(anError: ANError?)
}

interface StringRequestListener {
    fun onResponse(response: String?)
    fun onError(anError: ANError?)
}

interface OkHttpResponseListener {
    fun onResponse(response: Response?)
    fun onError(anError: ANError?)
}

interface ParsedRequestListener<T> {
    fun onResponse(response: T?)
    fun onError(anError: ANError?)
}

interface DownloadListener {
    fun onDownloadComplete()
    fun onError(anError: ANError?)
}
