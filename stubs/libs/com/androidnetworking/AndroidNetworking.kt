// Replacement of Fast Android Networking's AndroidNetworking, request builder and request: only the members
// this app calls, written from its callers. Runs on OkHttp 3 on a worker thread; every callback comes on the
// main thread. Non-2xx answers and failed connections reach onError as an ANError.
package com.androidnetworking

import android.os.Handler
import android.os.Looper
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.google.gson.Gson
import com.google.gson.JsonParseException
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.util.concurrent.Executors

object AndroidNetworking {
    internal val client = OkHttpClient()
    internal val executor = Executors.newCachedThreadPool { r -> Thread(r, "networking").apply { isDaemon = true } }
    internal val main = Handler(Looper.getMainLooper())

    fun get(url: String) = ANRequest.Builder("GET", url, false, null)
    fun post(url: String) = ANRequest.Builder("POST", url, false, null)
    fun upload(url: String) = ANRequest.Builder("POST", url, true, null)
    fun download(url: String, dirPath: String?, fileName: String) = ANRequest.Builder("GET", url, false, File(dirPath, fileName))
}

class ANRequest private constructor(private val b: Builder) {
    private var uploadProgress: ((Long, Long) -> Unit)? = null
    private var downloadProgress: ((Long, Long) -> Unit)? = null

    class Builder internal constructor(
        internal val method: String, internal val url: String,
        internal val multipart: Boolean, internal val file: File?
    ) {
        internal val headers = mutableListOf<Pair<String, String>>()
        internal val query = mutableListOf<Pair<String, String>>()
        internal val fields = mutableListOf<Pair<String, String>>()
        internal val files = mutableListOf<Pair<String, File>>()
        internal var json: JSONObject? = null
        internal var tag: Any? = null
        internal var client: OkHttpClient? = null

        fun addHeaders(name: String, value: String?) = apply { if (value != null) headers += name to value }
        fun addHeaders(map: Map<String, String?>) = apply { map.forEach { (k, v) -> addHeaders(k, v) } }
        fun addQueryParameter(name: String, value: String?) = apply { if (value != null) query += name to value }
        fun addBodyParameter(name: String, value: String?) = apply { if (value != null) fields += name to value }
        fun addBodyParameter(map: Map<String, String?>) = apply { map.forEach { (k, v) -> addBodyParameter(k, v) } }
        fun addMultipartParameter(name: String, value: String?) = addBodyParameter(name, value)
        fun addMultipartParameter(map: Map<String, String?>) = addBodyParameter(map)
        fun addMultipartFile(name: String, file: File?) = apply { if (file != null) files += name to file }
        fun addJSONObjectBody(body: JSONObject?) = apply { json = body }
        /**
         * The tag is only handed to the OkHttp request, and this stub offers no way to cancel by
         * tag, unlike Fast Android Networking, whose AndroidNetworking.cancel(tag) stops the
         * requests that carry it.
         */
        fun setTag(tag: Any?) = apply { this.tag = tag }
        /**
         * The priority is ignored here, so requests start in whatever order the cached thread pool
         * runs them, unlike Fast Android Networking, which orders its queued requests by priority.
         */
        fun setPriority(priority: Priority) = this
        fun setOkHttpClient(client: OkHttpClient?) = apply { this.client = client }
        fun build() = ANRequest(this)
    }

    fun setUploadProgressListener(l: (bytesUploaded: Long, totalBytes: Long) -> Unit) = apply { uploadProgress = l }
    fun setDownloadProgressListener(l: (bytesDownloaded: Long, totalBytes: Long) -> Unit) = apply { downloadProgress = l }

    fun getAsJSONObject(l: JSONObjectRequestListener) = execute(l::onError) { r ->
        val text = r.body()!!.string()
        val json = try { JSONObject(text) } catch (e: JSONException) { throw parseError(r, text, e) }
        ({ l.onResponse(json) })
    }

    fun getAsString(l: StringRequestListener) = execute(l::onError) { r ->
        val text = r.body()!!.string()
        ({ l.onResponse(text) })
    }

    fun <T> getAsObject(type: Class<T>, l: ParsedRequestListener<T>) = execute(l::onError) { r ->
        val text = r.body()!!.string()
        val parsed = try { Gson().fromJson(text, type) } catch (e: JsonParseException) { throw parseError(r, text, e) }
        ({ l.onResponse(parsed) })
    }

    /** The body is read here, off the main thread, so the listener may read it again on the main thread. */
    fun getAsOkHttpResponse(l: OkHttpResponseListener) = execute(l::onError) { r ->
        val body = r.body()!!
        val copy = r.newBuilder().body(ResponseBody.create(body.contentType(), body.bytes())).build()
        ({ l.onResponse(copy) })
    }

    fun startDownload(l: DownloadListener) = execute(l::onError) { r ->
        val body = r.body()!!
        val target = b.file!!
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        val total = body.contentLength()
        val progress = Progress(downloadProgress, total)
        body.byteStream().use { input ->
            part.outputStream().use { out ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    progress.add(n.toLong())
                }
            }
        }
        if (!part.renameTo(target)) { part.delete(); throw IOException("Cannot write $target") }
        ({ l.onDownloadComplete() })
    }

    private fun execute(onError: (ANError?) -> Unit, read: (Response) -> () -> Unit) {
        AndroidNetworking.executor.execute {
            val deliver: () -> Unit = try {
                val request = request()
                (b.client ?: AndroidNetworking.client).newCall(request).execute().use { r ->
                    if (r.isSuccessful) read(r) else {
                        val text = r.body()?.string()
                        val e = ANError("HTTP ${r.code()} ${r.message()}".trim(), null, r.code(), text, "responseFromServerError")
                        ({ onError(e) })
                    }
                }
            } catch (e: ANError) {
                ({ onError(e) })
            } catch (e: Exception) {
                val wrapped = IOException("${b.method} ${b.url} failed", e)
                val err = ANError(e.message ?: e.toString(), wrapped, 0, null, "connectionError")
                ({ onError(err) })
            }
            AndroidNetworking.main.post(deliver)
        }
    }

    private fun request(): Request {
        val url = HttpUrl.get(b.url).newBuilder()
        b.query.forEach { (k, v) -> url.addQueryParameter(k, v) }
        val builder = Request.Builder().url(url.build()).tag(b.tag)
        b.headers.forEach { (k, v) -> builder.addHeader(k, v) }
        if (b.method == "POST") {
            val body: RequestBody = when {
                b.multipart -> MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    b.fields.forEach { (k, v) -> addFormDataPart(k, v) }
                    b.files.forEach { (k, f) ->
                        val type = URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
                        addFormDataPart(k, f.name, RequestBody.create(MediaType.parse(type), f))
                    }
                }.build()
                b.json != null -> RequestBody.create(MediaType.parse("application/json; charset=utf-8"), b.json.toString())
                else -> FormBody.Builder().apply { b.fields.forEach { (k, v) -> add(k, v) } }.build()
            }
            val l = uploadProgress
            builder.post(if (l == null) body else CountingBody(body, l))
        }
        return builder.build()
    }

    private fun parseError(r: Response, text: String, e: Exception) =
        ANError(e.message ?: e.toString(), e, r.code(), text, "parseError")

    /** Reports progress on the main thread, once per whole percent, when the total size is known. */
    private class Progress(private val l: ((Long, Long) -> Unit)?, private val total: Long) {
        private var done = 0L
        private var lastPercent = -1L
        fun add(n: Long) {
            done += n
            if (l == null || total <= 0) return
            val percent = done * 100 / total
            if (percent == lastPercent) return
            lastPercent = percent
            val now = done
            AndroidNetworking.main.post { l.invoke(now, total) }
        }
    }

    private class CountingBody(private val body: RequestBody, private val l: (Long, Long) -> Unit) : RequestBody() {
        override fun contentType() = body.contentType()
        override fun contentLength() = body.contentLength()
        override fun writeTo(sink: BufferedSink) {
            val progress = Progress(l, contentLength())
            val counting = Okio.buffer(object : ForwardingSink(sink) {
                override fun write(source: Buffer, byteCount: Long) {
                    super.write(source, byteCount)
                    progress.add(byteCount)
                }
            })
            body.writeTo(counting)
            counting.flush()
        }
    }
}
