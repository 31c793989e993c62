/*
 * Groups stateless helpers for formatting dates, relative times and coordinates, geocoding and
 * bearings, building static map URLs, turning, stamping, compressing and saving photos, and
 * reporting network errors. A stamped save flows from waterMark(src, text, context) to
 * writeTextToImage for the drawing. It then writes a JPEG file and hands the same bitmap to
 * insertImage, which calls storeThumbnail. errorHandler(activity, ANError) first runs the
 * status-code overload, then logs and shows a message built from the JSON error body. The only
 * shared state is the time-unit constants and currentDateTime.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.Toast

import com.androidnetworking.error.ANError
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.login.LoginActivity
import id.obvotro.polres.bjn.tersenyum.models.LocationInfo
import id.zelory.compressor.Compressor

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no instance state; every helper is reached through the companion object without creating a
 * Utils.
 */
class Utils {
    companion object {
        /**
         * Set once, when the companion is first loaded, so every later read returns that same
         * moment rather than the current time.
         */
        val currentDateTime: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        /**
         * Turns a lookup failure, such as an unknown id, into null after printing the stack trace,
         * instead of letting the exception reach the caller.
         */
        fun getStringFromResource(context: Context, id :Int): String? {
            return try {
                context.resources.getString(id)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Checks each provider in its own try block, so a failure while checking one leaves only
         * that flag false and the other is still checked. Returns true only when both GPS and
         * network location are on.
         */
        fun checkLocationService(context: Context): Boolean {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var gps_enabled = false
            var network_enabled = false
            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (ignored: Exception) {
            }

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (ignored: Exception) {
            }

            // The dialog appears whenever a provider is off, as the result is then false.
            if (!gps_enabled || !network_enabled) AlertDialog.Builder(context)
                .setMessage("Gps Tidak aktif, Silahkan aktifkan GPS Terlebih dahulu").setPositiveButton(
                    "Buka Pengaturan"
                ) { _, _ ->
                    context.startActivity(
                        Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS
                        )
                    )
                }
                    .setNegativeButton("Batal", null).show()

            return gps_enabled && network_enabled
        }

        /**
         * Puts the same coordinates in the map centre and in a single labelled marker, at a fixed
         * 600x300 roadmap size. The Double values are used as written, so -7.15 and 111.88 give
         * center=-7.15,111.88.
         */
        fun staticMap(lat: Double, lng: Double, zoom: Int): String {
            return "https://maps.googleapis.com/maps/api/staticmap?center=$lat,$lng&zoom=$zoom&size=600x300&maptype=roadmap&markers=color:green|label:Pos|$lat,$lng&" +
                    "key=YOUR_MAPS_API_KEY"
        }
        /**
         * Only spaces are replaced, so "Jalan Raya 1" becomes "Jalan+Raya+1" and every other
         * character is passed through without escaping. Zoom, scale and map type are fixed.
         */
        fun staticMap(address: String): String {
            return "https://maps.googleapis.com/maps/api/staticmap?center=${address.replace(" ", "+")}&zoom=16&scale=2&size=600x300&maptype=terrain&key=YOUR_MAPS_API_KEY&format=png&visual_refresh=true"
        }

        /**
         * The units build on each other, so DAY_MILLIS is 86,400,000, which still fits in an Int.
         */
        private var SECOND_MILLIS = 1000
        private var MINUTE_MILLIS = 60 * SECOND_MILLIS
        private var HOUR_MILLIS = 60 * MINUTE_MILLIS
        private var DAY_MILLIS = 24 * HOUR_MILLIS

        /**
         * Picks one of seven phrase ranges from the age of the timestamp. For example, a 75 minute
         * difference falls in "an hour ago", and 150 minutes (9,000,000 ms) gives 9,000,000 /
         * 3,600,000 = 2 with the hours-ago text.
         */
        fun getTimeAgo(context: Context, time: Long): String? {
            var time = time
            // Values below 10^12 are taken as Unix seconds, so 1,600,000,000 becomes
            // 1,600,000,000,000 ms before it is compared.
            if (time < 1000000000000L) {
                time *= 1000
            }
            val now = System.currentTimeMillis()
            // Future or non-positive times give null, and that null is also what the String
            // overload passes on.
            if (time > now || time <= 0) {
                return null
            }
            val diff = now - time
            return if (diff < MINUTE_MILLIS) {
                context.getString(R.string.just_now)
            } else if (diff < 2 * MINUTE_MILLIS) {
                context.getString(R.string.a_minute_ago)
            } else if (diff < 50 * MINUTE_MILLIS) {
                "${diff / MINUTE_MILLIS} ${context.getString(R.string.minute_ago)}"
            } else if (diff < 90 * MINUTE_MILLIS) {
                context.getString(R.string.an_hour_ago)
            } else if (diff < 24 * HOUR_MILLIS) {
                "${diff / HOUR_MILLIS} ${context.getString(R.string.hours_ago)}"
            } else if (diff < 48 * HOUR_MILLIS) {
                context.getString(R.string.yesterday)
            } else {
                "${diff / DAY_MILLIS} ${context.getString(R.string.days_ago)}"
            }
        }

        /**
         * Expects the same yyyy-MM-dd HH:mm:ss pattern that currentDateTime produces. Any parse
         * failure returns the literal text " parse error" rather than null.
         */
        fun getTimeAgo(context: Context, time: String): String? {
            try {
                val parse = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time)
                return getTimeAgo(context, parse.time)
            } catch (e: Exception) {
                return " parse error"
            }
        }

        /**
         * Takes the hemisphere letter from the sign, then formats the absolute value with
         * Location.FORMAT_SECONDS, which gives "deg:min:sec", and rejoins the parts with °, ' and
         * ". For example, latitude -7.5 gives "S 7°30'0"". A zero latitude counts as N and a zero
         * longitude as E.
         */
        fun convert(latitude: Double, longitude: Double): String {
            val builder = StringBuilder()
            builder.append(if (latitude < 0) "S " else "N ")
            val latitudeDegrees = Location.convert(abs(latitude), Location.FORMAT_SECONDS).split(":".toRegex()).toTypedArray()
            builder.append(latitudeDegrees[0])
            builder.append("°")
            builder.append(latitudeDegrees[1])
            builder.append("'")
            builder.append(latitudeDegrees[2])
            builder.append("\"")
            builder.append(" ")

            builder.append(if (longitude < 0) "W " else "E ")

            val longitudeDegrees = Location.convert(abs(longitude), Location.FORMAT_SECONDS).split(":".toRegex()).toTypedArray()
            builder.append(longitudeDegrees[0])
            builder.append("°")
            builder.append(longitudeDegrees[1])
            builder.append("'")
            builder.append(longitudeDegrees[2])
            builder.append("\"")
            return builder.toString()
        }

        /**
         * Builds a new formatter on each call, so no SimpleDateFormat, which is not thread-safe,
         * is shared between threads.
         */
        fun dateToStringFormat(date: Date): String {
            return SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(date)
        }
        fun dateToTimeStringFormat(date: Date): String {
            return SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
        }
        /**
         * Decodes the full-size file and returns null if it cannot be decoded. Only the three pure
         * rotation EXIF values change the bitmap; mirrored, undefined or missing orientations
         * return it as decoded.
         */
        fun handleRotation(imgPath: String): Bitmap? {
            var rotateBitmap: Bitmap? =
                BitmapFactory.decodeFile(imgPath) ?: return null
            try {
                val ei: ExifInterface = ExifInterface(imgPath)
                val orientation: Int = ei.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )
                Log.e("handleRotation", orientation.toString())
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> rotateBitmap =
                        rotate(rotateBitmap, 90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> rotateBitmap =
                        rotate(rotateBitmap, 180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> rotateBitmap =
                        rotate(rotateBitmap, 270f)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
            return rotateBitmap
        }

        /**
         * Returns a new filtered bitmap turned about its origin and leaves the source untouched. A
         * null source gives null.
         */
        fun rotate(source: Bitmap?, angle: Float): Bitmap? {
            source ?: return null
            val matrix = Matrix()
            matrix.postRotate(angle)
            return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        }

        /**
         * Writes the stamped copy twice: first as a quality-100 JPEG named after the current time
         * in an app-named folder at the external storage root, then through insertImage as a
         * quality-50 MediaStore entry. Errors while opening or writing the file propagate as
         * declared.
         */
        @Throws(IOException::class)
        fun waterMark(src: Bitmap, watermark: String, context: Context): Bitmap {
            val appName = context.getString(R.string.app_name)
            Log.e("appName", appName)
            val result = writeTextToImage(src, watermark, context)

            val root = Environment.getExternalStorageDirectory().toString() + "/" + appName + "/"
            val myDir = File(root)
            // mkdir creates only the last folder level, and its true or false result is only
            // logged.
            if (!myDir.exists()) Log.e("mkdir", myDir.mkdir().toString())
            // Named by the time of this call, giving appName-yyyyMMdd_HHmmss.jpg.
            val fname = appName + "-" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + ".jpg"
            val file = File(myDir, fname)
            val out = FileOutputStream(file)
            result.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()

            insertImage(context.contentResolver, result, file.name, appName)
            return result
        }

        /**
         * Draws one line of yellow, bold, 50 px text at the left edge. The baseline is placed at
         * the text-bounds height, so the glyphs start near the top edge. The result is a new
         * bitmap in the source's config.
         */
        fun waterMark(src: Bitmap, watermark: String): Bitmap {
            val result = Bitmap.createBitmap(src.width, src.height, src.config)
            val bounds = Rect()
            val canvas = Canvas(result)
            canvas.drawBitmap(src, 0f, 0f, null)

            val style = Paint()
            style.color = Color.YELLOW
            style.style = Paint.Style.FILL
            style.typeface = Typeface.DEFAULT_BOLD
            style.textSize = 50f


            style.getTextBounds(watermark, 0, watermark.length, bounds)
            canvas.drawText(watermark, 0f, bounds.height().toFloat(), style)
            return result
        }

        /**
         * Returns a mutable copy with white, bold, right-aligned text in the bottom-right corner,
         * so the source bitmap is left as it is.
         */
        fun writeTextToImage(bm: Bitmap, text: String, mContext: Context): Bitmap {
            val result =  bm.copy(bm.config, true)

            val strokePaint = Paint()
            strokePaint.style = Paint.Style.FILL
            strokePaint.color = Color.WHITE //text color
            strokePaint.typeface = Typeface.create("Helvetica", Typeface.BOLD)
            strokePaint.textAlign = Paint.Align.RIGHT

            val txtRect = Rect()
            strokePaint.getTextBounds(text, 0, text.length, txtRect)

            val canvas = Canvas(result)

            // To get the longest line
            val mlist = text.split("\n")
            var maxline = mlist
                .asSequence()
                .maxByOrNull { strokePaint.measureText(it) }
                ?: return result


            // Grow the text size until the longest line fills a quarter of the width
            var j = 0f
            // Increases the size one unit at a time from 1. On a 1200 px wide image it stops at
            // the first size where the longest line measures at least 300 px.
            do {
                j++
                strokePaint.textSize = j
            } while(strokePaint.measureText(maxline) < canvas.width / 4)

            // ascent() is negative, so negating it and adding descent gives the full positive line
            // height.
            val lineheight: Float = -strokePaint.ascent() + strokePaint.descent()
            // Adds a 10% gap between lines. With a 40 px line height the baselines are 44 px
            // apart: height-2, then height-46, and so on.
            var fMovedown = lineheight * 0.1f
            val align = canvas.width - 2.toFloat()
            var deep = canvas.height - 2.toFloat()


            // Draw the lines bottom-up, anchored at the bottom-right corner
            val splitText = text.split("\n").reversed()
            var line = 0
            for (i in splitText) {
                canvas.drawText(i, align, (deep - (lineheight + fMovedown) * line), strokePaint)
                line++
            }
            return result
        }

        /**
         * Runs the status-code overload first, so a Snackbar or Toast may already be shown before
         * the body is read. Any exception in the logging and unknown-host block is swallowed, so
         * the body parsing still runs.
         */
        fun errorHandler(activity: Activity?, error: ANError?) {
            val errorResponse = error?.errorBody
            errorHandler(activity, error?.errorCode, errorResponse)
            try {
                val errorRequest = error?.toString() ?: ""
                val errorDetail = error?.errorDetail
                if (errorRequest.isNotEmpty()) Log.e("ERROR REQUEST", errorRequest)
                if (errorResponse?.isNotEmpty() == true) Log.e("ERROR BODY", errorResponse)
                if (errorDetail?.isNotEmpty() == true) Log.e("ERROR DETAIL", errorDetail)
                if (error != null) {
                    // The `is Activity` check also rules out a null activity. The Snackbar appears
                    // only when the cause's own cause is an UnknownHostException.
                    if (null != error.cause && error.cause!!.cause is UnknownHostException && activity is Activity) {
                        Snackbar.make(activity.window.decorView.rootView, "Tidak dapat terhubung dengan server", Snackbar.LENGTH_INDEFINITE).setAction("Ok"){}.show()
                    }
                }
            } catch (e: Exception) {
            }
            errorResponse ?: return
            var errorMsg = ""
            // Appends each field's array joined by newlines, with no separator between fields.
            // JSONArray.join JSON-encodes its values, so {"errors":{"nrp":["required"]}} adds
            // "required" with its quotes.
            if (errorResponse.contains("errors")) {
                try {
                    JSONObject(errorResponse).getJSONObject("errors").apply {
                        keys().forEach {
                            errorMsg += this.getJSONArray(it).join("\n")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // A body containing "errors" also contains "error", so it reaches this block too. Here
            // a top-level "message" is preferred over "error", and a missing key only prints a
            // JSONException.
            if (errorResponse.contains("error")) {
                try {
                    if (errorResponse.contains("message")) {
                        errorMsg += JSONObject(errorResponse).getString("message")
                    } else {
                        errorMsg += JSONObject(errorResponse).getString("error")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            if (errorMsg.isNotEmpty()) {
                Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show()
            }
        }

        /**
         * The 204 and 403 branches dereference activity with !!, so those codes need a non-null
         * activity, and their OK action finishes it. A 401 is reported only on LoginActivity.
         * Codes not listed, including null, are only logged.
         */
        fun errorHandler(activity: Activity?, errorCode: Int?, response: String?) {
            Log.e("error Code", "$errorCode")
            when {
                errorCode == 204 -> {
                    Snackbar.make(activity!!.window.decorView.rootView, "Belum ada data", Snackbar.LENGTH_INDEFINITE).setAction("OK") { activity.finish() }.show()
                }
                errorCode == 403 -> {
                    Snackbar.make(activity!!.window.decorView.rootView, "Anda tidak memiliki aksess pada halaman ini", Snackbar.LENGTH_INDEFINITE).setAction("OK") { activity.finish() }.show()
                }
                errorCode == 401 -> {
                    if (activity is LoginActivity) {
                        Toast.makeText(activity, "NRP atau Password tidak sesuai", Toast.LENGTH_SHORT).show()
                    }
                }
                errorCode == 422 -> Toast.makeText(activity, "Input tidak lengkap !!!", Toast.LENGTH_SHORT).show()
                errorCode == 408 || errorCode == 598 || errorCode == 599 || errorCode == 524 || errorCode == 527 -> Toast.makeText(activity, "Tidak dapat terhubung dengan server", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * The bounds-only decode reads the image dimensions without loading the pixels.
         */
        fun compressGambar(context: Context, path: String): File? {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            val imageWidth = options.outWidth
            val imageHeight = options.outHeight

            Log.e(context::class.java.simpleName, "${options.outWidth}x${options.outHeight}")
            // Caps the longer side at 1080 and floors the other in proportion. For example,
            // 3000x4000 gives floor(0.75*1080)=810x1080, 4000x3000 gives 1080x810, and a square
            // image takes the else branch and gets 1080x1080.
            var higherValue = 1080
            var reqWidth = higherValue

            var reqHeight = higherValue

            if (imageHeight > imageWidth) {
                reqWidth =
                    Math.floor((imageWidth.toDouble() / imageHeight) * higherValue).toInt()
                Log.e(context::class.java.simpleName, "height")
            } else {
                reqHeight = Math.floor((imageHeight.toDouble() / imageWidth) * higherValue).toInt()
                Log.e(context::class.java.simpleName, "width")
            }
            Log.e(context::class.java.simpleName, "$reqWidth" + "x" + reqHeight)

            // Passes the computed sizes as maximums to Compressor, which writes a quality-75 JPEG
            // into the public Pictures directory and returns that file.
            return Compressor(context)
                .setMaxWidth(reqWidth)
                .setMaxHeight(reqHeight)
                .setQuality(75)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath)
                .compressToFile(File(path))
        }

        /**
         * Parses the same pattern as currentDateTime and throws ParseException on text that
         * doesn't match. simple picks the short month name; otherwise the full month name is used.
         */
        fun readableDateTime(waktu: String?, simple: Boolean = false): CharSequence? {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(waktu)
            return SimpleDateFormat(if (simple) "dd MMM yyy HH:mm" else "dd MMMM yyyy HH:mm", Locale.getDefault()).format(time)
        }

        /**
         * Inflates the layout without a parent, starts the Glide load before showing the dialog,
         * and returns the open dialog so the caller can dismiss it.
         */
        fun showImage(context: Context, url: String): AlertDialog {
            val view = LayoutInflater.from(context).inflate(R.layout.layout_foto, null, false)
            val imageView = view.findViewById<ImageView>(id.obvotro.digital.e.yanmas.mabes.R.id.imageView)

            val alert = AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(true)
                .create()
            Glide.with(context).load(url).into(imageView)
            alert.show()
            return alert
        }

        /**
         * Inserts the metadata row first to get a content URI, then writes a quality-50 JPEG into
         * it. Returns that URI as a string, or null.
         */
        fun insertImage(cr: ContentResolver, source: Bitmap?, title: String, description: String): String? {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, title)
            values.put(MediaStore.Images.Media.DISPLAY_NAME, title)
            values.put(MediaStore.Images.Media.DESCRIPTION, description)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // DATE_ADDED is stored in seconds while DATE_TAKEN keeps milliseconds, hence the
            // division by 1000 on one of them only.
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())

            var url: Uri? = null
            var stringUrl: String? = null /* value to be returned */

            try {
                url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

                if (source != null) {
                    val imageOut = cr.openOutputStream(url!!)
                    try {
                        source.compress(Bitmap.CompressFormat.JPEG, 50, imageOut)
                    } finally {
                        imageOut?.close()
                    }
                    val id = ContentUris.parseId(url!!)
                    val miniThumb = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
                    // Store a scaled-down micro thumbnail built from the mini one
                    if (miniThumb != null) storeThumbnail(cr, miniThumb, id, 50F, 50F, MediaStore.Images.Thumbnails.MICRO_KIND.toFloat())
                } else {
                    // A null source leaves an empty row, so that row is removed and null is
                    // returned.
                    cr.delete(url!!, null, null)
                    url = null
                }
            } catch (e: Exception) {
                // Any failure after the insert removes the partly written row, so no entry is left
                // without image data.
                if (url != null) {
                    cr.delete(url, null, null)
                    url = null
                }
            }

            if (url != null) {
                stringUrl = url.toString()
            }

            return stringUrl
        }
        /**
         * Scales each axis on its own to exactly width by height, without keeping the aspect
         * ratio. A 512x384 source gets scales of about 0.098 and 0.130, giving 50x50. Writes the
         * thumbnail as a quality-100 JPEG into a new Thumbnails row and returns it, or null on
         * IOException.
         */
        fun storeThumbnail(cr: ContentResolver, source: Bitmap, id: Long, width: Float, height: Float, kind: Float): Bitmap? {
            // create the matrix to scale it
            val matrix = Matrix()

            val scaleX = width / source.width
            val scaleY = height / source.height

            matrix.setScale(scaleX, scaleY)

            val thumb = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)

            val values = ContentValues(4)

            values.put(MediaStore.Images.Thumbnails.KIND, kind)
            values.put(MediaStore.Images.Thumbnails.IMAGE_ID, id)

            values.put(MediaStore.Images.Thumbnails.HEIGHT, thumb.height)
            values.put(MediaStore.Images.Thumbnails.WIDTH, thumb.width)

            val url = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values)

            return try {
                val thumbOut = cr.openOutputStream(url!!)
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut)
                thumbOut?.close()
                thumb
            } catch (ex: IOException) {
                null
            }
        }

        /**
         * Asks for one result only. An empty list makes addresses[0] throw, and that, like any
         * geocoder failure, is swallowed and gives null. The call runs on the caller's thread.
         */
        fun locationToAddress(context: Context, latitude: Double, longitude: Double): LocationInfo? {
            var result: LocationInfo? = null

            val gcd = Geocoder(context, Locale.getDefault())
            try {
                val addresses = gcd.getFromLocation(latitude, longitude, 1)
                if (addresses != null) {
                    val adrs = addresses[0]
                    var alamat = StringBuilder("")
                    // Uses the admin area, or the locality when the admin area is null.
                    alamat = StringBuilder(adrs.adminArea ?: adrs.locality)
                    var jalan = ""
                    // Joins every address line, each followed by a newline.
                    for (i in 0..adrs.maxAddressLineIndex)
                        jalan += adrs.getAddressLine(i) + "\n"

                    val negara = adrs.countryName
                    // The country code is lowercased, so "ID" becomes "id".
                    val alpha2 = adrs.countryCode.lowercase(Locale.getDefault())
                    // These are the coordinates of the matched address, not the ones passed in.
                    val onlyLatitude = adrs.latitude
                    val onlyLongitude = adrs.longitude

                    result = LocationInfo(negara, alpha2, onlyLatitude, onlyLongitude, alamat.toString(), jalan)
                }
            } catch (ignored: Exception) {
            }

            return result
        }


        /**
         * Uses the initial-bearing formula, then mirrors the result. A point due east on the
         * equator gives atan2=90°, normalised to 90, and the method returns 270. A point due north
         * gives 0, normalised to 0, and the method returns 360, so results lie in (0, 360].
         */
        fun angleFromCoordinate(loc1: Location, loc2: Location): Double {
            val lat1 = Math.toRadians(loc1.latitude)
            val lng1 = loc1.longitude

            val lat2 = Math.toRadians(loc2.latitude)
            val lng2 = loc2.longitude

            val longDiff = Math.toRadians(lng2 - lng1)
            val y = sin(longDiff) * cos(lat2)
            val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(longDiff)

            val zeroCircle = 360.0
            return zeroCircle - (Math.toDegrees(atan2(y, x)) + zeroCircle) % zeroCircle
        }

        /**
         * Expects a top-level "errors" object that maps field names to arrays of strings. Non-JSON
         * text or a missing key throws an uncaught JSONException. getString returns the values
         * without quotes, so {"errors":{"nrp":["a","b"]}} maps "nrp" to [a, b].
         */
        fun parseError422(error: String): HashMap<String, List<String>> {
            val result: HashMap<String, List<String>> = hashMapOf()
            val obj = JSONObject(error)
            val errors = obj.getJSONObject("errors")
            errors.keys().forEach {
                val arr = ArrayList<String>()
                val array = errors.getJSONArray(it)
                for (i in 0 until array.length())
                    arr.add(array.getString(i))
                result[it] = arr
            }
            return result
        }
    }
}
