// Replacement of the app's REST backend (Constant.BASE_API): a small in-memory server on the JDK's
// HttpServer, seeded from data.json, answering the routes and JSON shapes the app's code reads; and of its
// chat server (Laravel Echo server on socket.io, netty-socketio), on the next port.
package backend

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class HttpError(val code: Int, val body: JsonObject) : Exception()

class Reply(val code: Int, val json: JsonElement? = null, val file: File? = null)

class Req(
    val method: String, val path: List<String>, val query: Map<String, String>,
    val form: Map<String, String>, val files: Map<String, String>, val token: String?
)

fun obj(vararg kv: Pair<String, Any?>): JsonObject = JsonObject().apply { kv.forEach { add(it.first, json(it.second)) } }

fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray().apply { v.forEach { add(json(it)) } }
    else -> JsonPrimitive(v.toString())
}

fun JsonObject.str(k: String): String? = get(k)?.takeIf { !it.isJsonNull }?.asString
fun JsonObject.int(k: String): Int? = str(k)?.toDoubleOrNull()?.toInt()
fun JsonObject.o(k: String): JsonObject = getAsJsonObject(k)

/** Collects field errors and answers 422 {"errors":{"field":["message"]}} when any were found. */
class Errors {
    private val errors = JsonObject()
    fun check(ok: Boolean, field: String, msg: String) {
        if (!ok) (errors.get(field) as? JsonArray ?: JsonArray().also { errors.add(field, it) }).add(msg)
    }
    fun done() { if (errors.size() > 0) throw HttpError(422, obj("errors" to errors)) }
}

class BackendServer(dataFile: File) {
    private val db: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val seedFiles = File(dataFile.absoluteFile.parentFile, "files")
    private val uploads: File = Files.createTempDirectory("backend-uploads").toFile()
    private val tokens = HashMap<String, Int>()
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val random = SecureRandom()
    private var base = ""
    private var chat: SocketIOServer? = null

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8080
            val chatPort = args.getOrNull(2)?.toInt() ?: (port + 1)
            val app = BackendServer(File(args.getOrNull(1) ?: "stubs/backend/data.json"))
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.createContext("/api/") { app.handle(it) }
            // One request at a time, so the in-memory store needs no locking.
            val store = Executors.newSingleThreadExecutor()
            server.executor = store
            // A chat port already taken leaves the REST side serving.
            runCatching { app.startChat(chatPort, store) }.onFailure { it.printStackTrace() }
            server.start()
            println("READY ${server.address.port} chat $chatPort")
            System.out.flush()
        }
    }

    // ---------- plumbing ----------

    fun handle(ex: HttpExchange) {
        val reply = try {
            base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1")
            route(parse(ex))
        } catch (e: HttpError) {
            Reply(e.code, e.body)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, obj("message" to e.toString()))
        }
        ex.responseHeaders.add("Cache-Control", "no-store")
        when {
            reply.file != null -> {
                ex.responseHeaders.add("Content-Type", Files.probeContentType(reply.file.toPath()) ?: contentType(reply.file.name))
                ex.sendResponseHeaders(200, reply.file.length())
                ex.responseBody.use { reply.file.inputStream().copyTo(it) }
            }
            reply.json == null -> ex.sendResponseHeaders(reply.code, -1)
            else -> {
                val bytes = reply.json.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(reply.code, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
        }
        ex.close()
    }

    private fun contentType(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "pdf" -> "application/pdf"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    private fun decodePairs(s: String?): Map<String, String> = (s ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun parse(ex: HttpExchange): Req {
        val path = ex.requestURI.rawPath.removePrefix("/api/").split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it, "UTF-8") }
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val form = HashMap<String, String>()
        val files = HashMap<String, String>()
        when {
            type.startsWith("multipart/form-data") ->
                multipart(body, Regex("boundary=\"?([^\";]+)").find(type)!!.groupValues[1], form, files)
            type.startsWith("application/json") && body.isNotEmpty() ->
                JsonParser.parseString(String(body)).asJsonObject.entrySet().forEach { (k, v) ->
                    if (!v.isJsonNull) form[k] = if (v.isJsonPrimitive) v.asString else v.toString()
                }
            else -> form.putAll(decodePairs(String(body)))
        }
        val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
        val token = if (auth.startsWith("Bearer ", ignoreCase = true)) auth.substring(7).trim() else null
        return Req(ex.requestMethod.uppercase(), path, decodePairs(ex.requestURI.rawQuery), form, files, token)
    }

    private fun indexOf(data: ByteArray, pat: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pat.size) {
            for (j in pat.indices) if (data[i + j] != pat[j]) continue@outer
            return i
        }
        return -1
    }

    /** multipart/form-data: text parts go to form, file parts are stored under the uploads folder. */
    private fun multipart(body: ByteArray, boundary: String, form: MutableMap<String, String>, files: MutableMap<String, String>) {
        val delim = "--$boundary".toByteArray()
        var pos = indexOf(body, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delim, start)
            if (next < 0) break
            val part = body.copyOfRange(start + 2, next - 2) // drop the CRLF after the delimiter and before the next
            val sep = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (sep >= 0) {
                val disposition = String(part, 0, sep).lines().firstOrNull { it.lowercase().startsWith("content-disposition") } ?: ""
                val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val filename = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                val content = part.copyOfRange(sep + 4, part.size)
                if (name != null && filename != null) {
                    val stored = "${System.nanoTime()}-${filename.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
                    File(uploads, stored).writeBytes(content)
                    files[name] = stored
                } else if (name != null) form[name] = String(content)
            }
            pos = next
        }
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    private fun today() = now().substring(0, 10)
    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun url(name: String?) = name?.let { if (it.startsWith("http")) it else "$base/api/files/$it" }
    private fun ok(v: Any?) = Reply(200, json(v))
    private fun success(data: Any? = null) = ok(obj("success" to true, "data" to data))
    private fun fail(code: Int, vararg kv: Pair<String, Any?>): Nothing = throw HttpError(code, obj(*kv))
    private fun notFound(): Nothing = fail(404, "message" to "Data tidak ditemukan")

    private fun table(name: String): JsonArray = db.getAsJsonArray(name) ?: JsonArray().also { db.add(name, it) }
    private fun rows(name: String): List<JsonObject> = table(name).map { it.asJsonObject }
    private fun find(name: String, id: Int?) = rows(name).firstOrNull { it.int("id") == id }
    private fun insert(name: String, row: JsonObject): JsonObject {
        row.addProperty("id", (rows(name).mapNotNull { it.int("id") }.maxOrNull() ?: 0) + 1)
        table(name).add(row)
        return row
    }

    /** {"data":[...],"meta":{"pagination":{...}}} for the asked page (query page, per_page), 204 when there is nothing (unless [empty] is asked). */
    private fun page(r: Req, items: List<JsonElement>, empty: Boolean = false): Reply {
        if (items.isEmpty() && !empty) return Reply(204)
        val per = (r.query["per_page"]?.toIntOrNull() ?: 10).coerceIn(1, 100)
        val current = (r.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val slice = items.drop((current - 1) * per).take(per)
        val pagination = obj(
            "total" to items.size, "count" to slice.size, "per_page" to per,
            "current_page" to current, "total_pages" to maxOf(1, (items.size + per - 1) / per)
        )
        return ok(obj("data" to slice, "meta" to obj("pagination" to pagination)))
    }

    // ---------- users and tokens ----------

    private fun nrp(u: JsonObject) = u.o("pemilik").str("nrp")
    private fun user(id: Int?) = find("users", id)

    /** The access token is JWT-shaped; its header carries the jti that the app's QR code shows. */
    private fun newToken(userId: Int): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        while (true) {
            val jti = hex(20)
            val head = enc.encodeToString("{\"typ\":\"JWT\",\"alg\":\"HS256\",\"jti\":\"$jti\"}".toByteArray())
            // The app decodes the header with the plain base64 alphabet: keep it free of '-' and '_'.
            if ('-' in head || '_' in head) continue
            val iat = System.currentTimeMillis() / 1000
            val payload = enc.encodeToString("{\"jti\":\"$jti\",\"sub\":\"$userId\",\"iat\":$iat,\"exp\":${iat + 31536000}}".toByteArray())
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
            val token = "$head.$payload.${enc.encodeToString(mac.doFinal("$head.$payload".toByteArray()))}"
            tokens[token] = userId
            return token
        }
    }

    /** The user as the app's UserInfo model reads it. */
    private fun userInfo(u: JsonObject): JsonObject {
        val o = u.deepCopy()
        listOf("password", "riwayat", "timezone", "fcm_id").forEach { o.remove(it) }
        o.addProperty("username", nrp(u))
        val p = o.o("pemilik")
        p.add("dinas", find("dinas", p.int("id_dinas")) ?: JsonNull.INSTANCE)
        p.add("foto", json(url(p.str("foto"))))
        return o
    }

    /** The short sender/owner form (the app's User model). */
    private fun brief(u: JsonObject?): JsonElement {
        u ?: return JsonNull.INSTANCE
        val p = u.o("pemilik")
        return obj(
            "id" to u.int("id"), "id_pemilik" to u.int("id_pemilik"), "jenis_pemilik" to u.str("jenis_pemilik"),
            "nama" to p.str("nama"), "nrp" to p.str("nrp"), "jabatan" to p.str("jabatan"),
            "alamat" to p.str("alamat"), "no_telp" to p.str("no_telp"), "foto" to url(p.str("foto"))
        )
    }

    private fun auth(r: Req): Reply {
        if (r.form["grant_type"] != "password") fail(400, "error" to "unsupported_grant_type", "message" to "Hanya grant_type password")
        val u = rows("users").firstOrNull { nrp(it) == r.form["username"] }
        if (u == null || u.str("password") == null || u.str("password") != r.form["password"])
            fail(401, "error" to "invalid_grant", "message" to "NRP atau password tidak sesuai")
        return ok(obj(
            "token_type" to "Bearer", "expires_in" to 31536000,
            "access_token" to newToken(u.int("id")!!), "refresh_token" to hex(40)
        ))
    }

    private fun register(r: Req): Reply {
        val f = r.form
        val e = Errors()
        e.check((f["nrp"] ?: "").length >= 8, "nrp", "NRP minimal 8 karakter")
        e.check((f["password"] ?: "").length >= 6, "password", "Password minimal 6 karakter")
        e.check((f["no_telp"] ?: "").length >= 10, "no_telp", "No handphone minimal 10 karakter")
        e.check((f["alamat"] ?: "").length >= 6, "alamat", "Alamat minimal 6 karakter")
        f["id_penyakit"]?.let { id -> e.check(find("penyakit", id.toIntOrNull()) != null, "id_penyakit", "Penyakit tidak dikenal") }
        e.done()
        if (rows("users").any { nrp(it) == f["nrp"] }) return ok(obj("success" to false, "error" to "NRP sudah terdaftar"))
        val riwayat = JsonObject().apply { f.filterKeys { it !in setOf("nrp", "password", "no_telp", "alamat") }.forEach { (k, v) -> addProperty(k, v) } }
        val idPemilik = (rows("users").mapNotNull { it.int("id_pemilik") }.maxOrNull() ?: 0) + 1
        val pemilik = obj(
            "nrp" to f["nrp"], "nama" to "Personil ${f["nrp"]}", "pangkat" to "-", "pangkat_lengkap" to "-", "jabatan" to "-",
            "status_pimpinan" to null, "kesatuan" to "-", "induk" to "-", "kelamin" to null, "bmi" to null,
            "mulai_dinas" to today(), "icon" to null, "foto" to null, "no_telp" to f["no_telp"], "alamat" to f["alamat"],
            "id_dinas" to rows("dinas").firstOrNull()?.int("id"), "ptt_ht" to false, "kapolsek" to null, "banner_grid" to null,
            "sispammako" to false, "id_personil" to idPemilik, "personil" to null, "menu_tigapilar" to false, "kabupaten" to JsonArray()
        )
        val u = insert("users", obj(
            "password" to f["password"], "diverifikasi" to false, "id_pemilik" to idPemilik, "jenis_pemilik" to "personil",
            "pamtps" to false, "hitung_open" to false, "pemilik" to pemilik, "riwayat" to riwayat
        ))
        return ok(obj("success" to true, "data" to userInfo(u)))
    }

    // ---------- routes ----------

    private fun route(r: Req): Reply {
        val p = r.path
        if (r.method == "GET" && p.size == 2 && p[0] == "files") {
            val name = p[1].takeIf { !it.contains("..") } ?: notFound()
            return Reply(200, file = listOf(File(uploads, name), File(seedFiles, name)).firstOrNull { it.isFile } ?: notFound())
        }
        val key = r.method + " " + p.joinToString("/") { if (it.toIntOrNull() != null) "{id}" else it }
        val id = p.firstNotNullOfOrNull { it.toIntOrNull() }
        when (key) {
            "POST user/auth" -> return auth(r)
            "POST user/register" -> return register(r)
            "GET list-penyakit" -> return ok(obj("data" to table("penyakit")))
        }
        val u = user(tokens[r.token ?: ""]) ?: fail(401, "message" to "Unauthenticated.")
        val uid = u.int("id")!!
        val pm = u.o("pemilik")
        val f = r.form
        return when (key) {
            "GET user" -> ok(obj("data" to userInfo(u)))
            "POST user/fcm_id" -> {
                f["timezone"]?.let { u.addProperty("timezone", it) }
                f["fcm_id"]?.let { u.addProperty("fcm_id", it) }
                success()
            }
            "GET user/logout" -> { tokens.remove(r.token); success() }
            "GET informasi" -> ok(obj("data" to rows("informasi").filter { it.get("aktif")?.asBoolean == true }))
            "POST darurat" -> {
                val e = Errors()
                e.check(f["lat"]?.toDoubleOrNull() != null, "lat", "Lokasi tidak valid")
                e.check(f["lng"]?.toDoubleOrNull() != null, "lng", "Lokasi tidak valid")
                e.done()
                success(insert("darurat", obj(
                    "id_user" to uid, "lat" to f["lat"]!!.toDouble(), "lng" to f["lng"]!!.toDouble(),
                    "acc" to f["acc"]?.toDoubleOrNull(), "waktu" to now()
                )))
            }
            "POST user/ubah_profil" -> {
                val e = Errors()
                e.check(Regex("[0-9+]{10,13}").matches(f["no_hp"] ?: ""), "no_hp", "No handphone 10 sampai 13 angka")
                e.check((f["alamat"] ?: "").length >= 6, "alamat", "Alamat minimal 6 karakter")
                e.done()
                pm.addProperty("no_telp", f["no_hp"]); pm.addProperty("alamat", f["alamat"])
                success(userInfo(u))
            }
            "POST user/update_pp" -> {
                Errors().apply { check(r.files["foto"] != null, "foto", "Foto wajib diunggah") }.done()
                pm.addProperty("foto", r.files["foto"])
                ok(obj("success" to true, "foto" to url(r.files["foto"])))
            }
            "POST user/ubah_password" -> {
                val e = Errors()
                e.check(f["old_password"] == u.str("password"), "old_password", "Password lama tidak sesuai")
                e.check((f["password"] ?: "").length >= 6, "password", "Password minimal 6 karakter")
                e.check(f["password"] == f["password_confirmation"], "password_confirmation", "Konfirmasi password tidak sama")
                e.done()
                u.addProperty("password", f["password"])
                success()
            }
            "GET user/dinas" -> ok(obj("data" to table("dinas")))
            "POST user/dinas" -> {
                val dinas = find("dinas", f["id_dinas"]?.toIntOrNull())
                val e = Errors()
                e.check(dinas != null, "id_dinas", "Dinas tidak dikenal")
                e.check(f["lat"]?.toDoubleOrNull() != null && f["lng"]?.toDoubleOrNull() != null, "lat", "Lokasi tidak valid")
                e.done()
                pm.addProperty("id_dinas", dinas!!.int("id"))
                insert("riwayat_dinas", obj("id_user" to uid, "id_dinas" to dinas.int("id"), "lat" to f["lat"]!!.toDouble(), "lng" to f["lng"]!!.toDouble(), "waktu" to now()))
                success(dinas)
            }
            "GET user/htchannels" -> ok(table("htchannels"))
            "GET absensi" -> page(r, rows("absensi").filter { it.int("id_user") == uid }
                .sortedWith(compareByDescending<JsonObject> { it.str("waktu") }.thenByDescending { it.int("id") }).map { absensi(it) })
            "POST absensi/manual" -> {
                val e = Errors()
                e.check(r.files["image"] != null, "image", "Gambar wajah wajib diisi")
                e.check(f["status"] in setOf("wfh", "wfho"), "status", "Status harus wfh atau wfho")
                e.done()
                val masukToday = rows("absensi").any { it.int("id_user") == uid && it.str("jenis") == "masuk" && it.str("waktu")!!.startsWith(today()) }
                success(absensi(insert("absensi", obj(
                    "id_user" to uid, "waktu" to now(), "jenis" to (if (masukToday) "pulang" else "masuk"),
                    "keterangan" to (f["keterangan"] ?: ""), "foto" to r.files["image"], "status" to f["status"]
                ))))
            }
            "GET absensi/today" -> {
                val t = rows("absensi").filter { it.int("id_user") == uid && it.str("waktu")!!.startsWith(today()) }
                ok(obj(
                    "masuk" to t.filter { it.str("jenis") == "masuk" }.mapNotNull { it.str("waktu") }.minOrNull(),
                    "pulang" to t.filter { it.str("jenis") == "pulang" }.mapNotNull { it.str("waktu") }.maxOrNull()
                ))
            }
            "GET laporan-kesehatan" -> page(r, rows("laporan_kesehatan").filter { it.int("id_user") == uid }
                .sortedWith(compareByDescending<JsonObject> { it.str("created_at") }.thenByDescending { it.int("id") }).map { kesehatan(it) })
            "POST laporan-kesehatan" -> {
                val flags = listOf("demam_panas", "batuk", "bersin", "sakit_tenggorokan", "diare", "sulit_nafas")
                val e = Errors()
                e.check(r.files["foto"] != null, "foto", "Foto wajib diunggah")
                e.check((f["keluhan_lain"] ?: "").trim().length > 3, "keluhan_lain", "Keluhan wajib diisi. Jika tidak ada keluhan isikan tidak ada")
                flags.forEach { e.check((f[it] ?: "0") in setOf("0", "1"), it, "Nilai harus 0 atau 1") }
                e.done()
                val row = obj(
                    "id_user" to uid, "id_personil" to u.int("id_pemilik"), "foto" to r.files["foto"], "keluhan_lain" to f["keluhan_lain"],
                    "lat" to f["lat"]?.toDoubleOrNull(), "lng" to f["lng"]?.toDoubleOrNull(), "created_at" to now()
                )
                flags.forEach { row.addProperty(it, (f[it] ?: "0").toInt()) }
                success(kesehatan(insert("laporan_kesehatan", row)))
            }
            "GET laporan-kesehatan/{id}" -> ok(obj("data" to kesehatan(ownReport(id, uid))))
            "GET laporan-kesehatan/{id}/komentar" -> { ownReport(id, uid); page(r, komentar("kesehatan", id!!), empty = true) }
            "POST laporan-kesehatan/{id}/komentar" -> { ownReport(id, uid); addKomentar("kesehatan", id!!, uid, f["komentar"], 8) }
            "GET kegiatan" -> {
                // The user's own kegiatan.
                val sorted = rows("kegiatan").filter { it.int("id_user") == uid }.sortedWith(compareBy<JsonObject> { it.str("w_kegiatan") }.thenBy { it.int("id") })
                page(r, (if (r.query["sort"]?.endsWith(":asc") == true) sorted else sorted.reversed()).map { kegiatan(it) })
            }
            "GET kegiatan/tipejenis" -> ok(obj("tipe" to table("kegiatan_tipe"), "jenis" to table("kegiatan_jenis")))
            "POST kegiatan" -> {
                val jenis = find("kegiatan_jenis", f["id_jenis"]?.toIntOrNull())
                val e = Errors()
                e.check(jenis != null, "id_jenis", "Jenis kegiatan belum dipilih")
                e.check(f["lat"]?.toDoubleOrNull() != null && f["lng"]?.toDoubleOrNull() != null, "lat", "Lokasi peta belum dipilih")
                e.check((f["judul"] ?: "").trim().length >= 3, "judul", "Judul minimal 3 karakter")
                e.check(f["kuat_pers"]?.toIntOrNull() != null, "kuat_pers", "Kuat pers harus angka")
                e.check((f["hasil"] ?: "").trim().length >= 8, "hasil", "Hasil minimal 8 karakter")
                e.done()
                val row = obj("w_kegiatan" to now(), "id_user" to uid, "id_jenis" to jenis!!.int("id"), "dokumentasi" to r.files["dokumentasi"])
                listOf("judul", "lokasi", "sasaran", "kuat_pers", "hasil", "jml_giat", "jml_tsk", "bb", "perkembangan", "dasar", "keterangan")
                    .forEach { row.add(it, json(f[it])) }
                row.addProperty("lat", f["lat"]!!.toDouble()); row.addProperty("lng", f["lng"]!!.toDouble())
                success(kegiatan(insert("kegiatan", row)))
            }
            "GET kegiatan/{id}" -> ok(obj("data" to kegiatan(find("kegiatan", id) ?: notFound()).apply {
                add("komentar", json(komentar("kegiatan", id!!)))
            }))
            "GET kegiatan/{id}/komentar" -> { find("kegiatan", id) ?: notFound(); page(r, komentar("kegiatan", id!!), empty = true) }
            "POST kegiatan/{id}/komentar" -> { find("kegiatan", id) ?: notFound(); addKomentar("kegiatan", id!!, uid, f["komentar"], 5) }
            "GET pengumuman/aktif" -> page(r, rows("pengumuman").filter { it.int("aktif") == 1 }
                .sortedWith(compareByDescending<JsonObject> { it.str("created_at") }.thenByDescending { it.int("id") }).map { pengumuman(it) })
            "GET informasi-masyarakat/{id}" -> ok(obj("data" to pengumuman(find("pengumuman", id) ?: notFound())))
            "POST bmi" -> {
                val e = Errors()
                listOf("bmi", "bb", "tb").forEach { e.check((f[it]?.toDoubleOrNull() ?: 0.0) > 0, it, "Harus angka lebih dari 0") }
                e.check(f["kel"] in setOf("L", "P"), "kel", "Jenis kelamin L atau P")
                e.done()
                val bmi = obj(
                    "id" to (pm.get("bmi")?.takeIf { it.isJsonObject }?.asJsonObject?.int("id") ?: uid),
                    "bb" to f["bb"]!!.toDouble(), "tb" to f["tb"]!!.toDouble(), "bmi" to f["bmi"]!!.toDouble(),
                    "hasil" to f["hasil"], "updated_at" to now()
                )
                pm.add("bmi", bmi); pm.addProperty("kelamin", f["kel"])
                success(bmi)
            }
            "GET konsultasi-kesehatan" -> ok(obj("data" to myKonsultasi(uid).map { konsultasi(it) }))
            "POST konsultasi-kesehatan" -> {
                Errors().apply { check((f["message"] ?: "").trim().length >= 5, "message", "Pesan minimal 5 karakter") }.done()
                val k = f["id_konsultasi"]?.let { konsul(it.toIntOrNull(), uid) } ?: myKonsultasi(uid).firstOrNull()
                    ?: insert("konsultasi", obj(
                        "id_user" to uid, "id_konsultan" to rows("users").firstOrNull { it.get("konsultan")?.asBoolean == true }?.int("id"),
                        "created_at" to now()
                    ))
                val item = chat(insert("konsultasi_chat", obj(
                    "id_konsultasi" to k.int("id"), "id_sender" to uid, "message" to f["message"], "foto" to null, "created_at" to now()
                )))
                onChatStored(k.int("id")!!, item)
                success(item)
            }
            "GET konsultasi-kesehatan/{id}/chat" -> {
                konsul(id, uid)
                page(r, rows("konsultasi_chat").filter { it.int("id_konsultasi") == id }
                    .sortedWith(compareByDescending<JsonObject> { it.str("created_at") }.thenByDescending { it.int("id") }).map { chat(it) })
            }
            "POST personil/reject-call" -> {
                Errors().apply { check(f["id_user"]?.toIntOrNull() != null, "id_user", "id_user harus angka") }.done()
                success(insert("reject_call", obj("id_user" to f["id_user"]!!.toInt(), "id_penolak" to uid, "waktu" to now())))
            }
            // The caller's rejected calls.
            "GET personil/reject-call" -> ok(obj("data" to rows("reject_call").filter { it.int("id_user") == uid }))
            else -> fail(404, "message" to "Route tidak dikenal: $key")
        }
    }

    /**
     * The chat server: "subscribe" {channel, auth:{headers:{Authorization}}} joins the channel
     * "private-eyankes:KonsultasiKesehatan.<id>" when the bearer token's user takes part in that consultation
     * (checked on the HTTP thread, which owns the store).
     */
    fun startChat(port: Int, store: ExecutorService) {
        val server = SocketIOServer(Configuration().apply { hostname = "127.0.0.1"; this.port = port })
        // This stub handles only "subscribe" and checks the bearer token itself against the
        // consultation's two users. laravel-echo-server instead asks the Laravel app's
        // broadcasting auth endpoint to authorize a private channel, and it also listens for
        // "unsubscribe", which has no listener here.
        server.addEventListener("subscribe", Map::class.java) { client, data, _ ->
            val channel = data["channel"] as? String ?: ""
            val auth = ((data["auth"] as? Map<*, *>)?.get("headers") as? Map<*, *>)?.get("Authorization") as? String ?: ""
            val id = Regex("private-eyankes:KonsultasiKesehatan\\.(\\d+)").matchEntire(channel)?.groupValues?.get(1)?.toInt()
            val uid = store.submit<Int?> {
                val u = tokens[auth.removePrefix("Bearer ").trim()]
                find("konsultasi", id)?.takeIf { u != null && (it.int("id_user") == u || it.int("id_konsultan") == u) }?.let { u }
            }.get()
            if (uid != null) { client.set("uid", uid); client.joinRoom(channel) }
        }
        server.start()
        chat = server
    }

    /** Emits a stored message to its consultation's channel as "new-incoming-chat" (channel, {"data": item}), to the
     *  other party's sockets: the sender's own screen shows it already. */
    fun onChatStored(consultationId: Int, chatItem: JsonObject) {
        val channel = "private-eyankes:KonsultasiKesehatan.$consultationId"
        val payload = ObjectMapper().readTree(obj("data" to chatItem).toString())
        chat?.getRoomOperations(channel)?.clients?.filter { it.get<Int>("uid") != chatItem.int("id_sender") }
            ?.forEach { it.sendEvent("new-incoming-chat", channel, payload) }
    }

    // ---------- row shapes ----------

    private fun absensi(a: JsonObject) = a.deepCopy().apply { add("foto", json(url(a.str("foto")))) }
    private fun kesehatan(k: JsonObject) = k.deepCopy().apply { add("foto", json(url(k.str("foto")))) }
    private fun pengumuman(p: JsonObject) = p.deepCopy().apply { add("file", json(url(p.str("file")))) }

    private fun ownReport(id: Int?, uid: Int) = find("laporan_kesehatan", id)?.takeIf { it.int("id_user") == uid } ?: notFound()

    private fun kegiatan(k: JsonObject): JsonObject {
        val jenis = find("kegiatan_jenis", k.int("id_jenis"))
        return k.deepCopy().apply {
            add("dokumentasi", json(url(k.str("dokumentasi"))))
            add("user", brief(user(k.int("id_user"))))
            add("jenis", jenis ?: JsonNull.INSTANCE)
            add("tipe", find("kegiatan_tipe", jenis?.int("id_tipe")) ?: JsonNull.INSTANCE)
        }
    }

    /** Comments of a kegiatan or laporan kesehatan, oldest first. */
    private fun komentar(induk: String, id: Int) = rows("komentar").filter { it.str("induk") == induk && it.int("id_induk") == id }
        .sortedWith(compareBy<JsonObject> { it.str("w_komentar") }.thenBy { it.int("id") })
        .map { c -> c.deepCopy().apply { remove("induk"); add("user", brief(user(c.int("id_user")))) } }

    private fun addKomentar(induk: String, id: Int, uid: Int, text: String?, min: Int): Reply {
        Errors().apply { check((text ?: "").trim().length >= min, "komentar", "Komentar minimal $min karakter") }.done()
        val c = insert("komentar", obj("induk" to induk, "id_induk" to id.toString(), "komentar" to text, "id_user" to uid.toString(), "w_komentar" to now()))
        return success(c.deepCopy().apply { remove("induk"); add("user", brief(user(uid))) })
    }

    private fun myKonsultasi(uid: Int) = rows("konsultasi").filter { it.int("id_user") == uid || it.int("id_konsultan") == uid }
    private fun konsul(id: Int?, uid: Int): JsonObject {
        val k = find("konsultasi", id) ?: notFound()
        if (k.int("id_user") != uid && k.int("id_konsultan") != uid) fail(403, "message" to "Bukan konsultasi anda")
        return k
    }

    private fun konsultasi(k: JsonObject) = k.deepCopy().apply {
        add("user", brief(user(k.int("id_user")))); add("konsultan", brief(user(k.int("id_konsultan"))))
    }

    private fun chat(c: JsonObject) = c.deepCopy().apply {
        add("foto", json(url(c.str("foto")))); add("sender", user(c.int("id_sender"))?.let { userInfo(it) } ?: JsonNull.INSTANCE)
    }
}
