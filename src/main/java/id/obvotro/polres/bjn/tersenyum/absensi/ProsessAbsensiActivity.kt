/*
 * Shows a QR code that identifies the signed-in user, with their name, number and today's in and
 * out times. generateBarcode builds the code text from saved token and user data, draws it scaled
 * to the screen, fills the name fields and then calls getAbsenHariIni for the times. It runs on
 * create, on every resume and whenever a "PROCESSABSENSI" broadcast arrives, and each run gives a
 * new code because a timestamp is part of it. The receiver is registered in onResume and
 * unregistered in onPause, so it only reacts while the screen is in the foreground.
 */
package id.obvotro.polres.bjn.tersenyum.absensi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidmads.library.qrgenearator.QRGEncoder
import androidx.appcompat.app.AppCompatActivity
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import java.text.SimpleDateFormat
import java.util.Locale
import net.draviria.laravelechoandroid.Echo
import net.draviria.laravelechoandroid.EchoOptions
import net.draviria.laravelechoandroid.channel.SocketIOPrivateChannel
import org.json.JSONException
import org.json.JSONObject

class ProsessAbsensiActivity : AppCompatActivity() {
    private var channel: SocketIOPrivateChannel? = null
    private var echo: Echo? = null
    private var options: EchoOptions? = null
    /**
     * Holds the text last encoded into the QR image; generateBarcode replaces it on each run.
     */
    private var kode: String = ""
    private var currentBrightness = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prosess_absensi)
        generateBarcode()
    }

    fun getRandomString(): String {
        val timestamp = System.currentTimeMillis()
        val pemilik = PrefManager.with(this).userInfo?.pemilik
        // Gives "<jti>-<nrp>-<name without spaces, lowercased>-<millis>", e.g. nrp 123 and name
        // "Budi Santoso" give "…-123-budisantoso-1700000000000"; a missing user turns the middle
        // parts into the text null.
        return "${getTokenId()}-${pemilik?.nrp}-${pemilik?.nama?.replace(" ","")?.lowercase(
                Locale.getDefault())}-$timestamp"
    }

    fun getTokenId(): String {
        var id = ""
        try {
            // A missing token becomes an empty string, so parts[0] always exists.
            val parts = (PrefManager.with(this).token?.accessToken ?: "").split(".")
            // Only the first dot-separated segment is Base64-decoded and read as JSON.
            val data: ByteArray = Base64.decode(parts[0], Base64.DEFAULT)
            val string = String(data, charset("UTF-8"))
            Log.e("Token", string)
            val json = JSONObject(string)
            id = json.getString("jti")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return id
    }

    fun generateBarcode(){
        val manager = getSystemService(WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay
        val point = Point()
        display.getSize(point)
        val width = point.x
        val height = point.y
        // The QR side is three quarters of the shorter screen side, e.g. 1080×1920 gives 1080*3/4
        // = 810 pixels.
        var dimen = if (width < height) width else height
        dimen = dimen * 3 / 4
        kode = getRandomString()
        val qrgEncoder = QRGEncoder(kode, null,
                "TEXT_TYPE", dimen)
        try {
            // Getting QR-Code as Bitmap
            val bitmap = qrgEncoder.bitmap
            // Setting Bitmap to ImageView
            findViewById<ImageView>(R.id.qrView).setImageBitmap(bitmap)
        } catch (e: Exception) {
            Log.v("Error",e.toString())
        }
        // The name fields are filled from PrefManager's pemilik, while the code text reads
        // userInfo's pemilik.
        val pemilik = PrefManager.with(this).pemilik
        findViewById<TextView>(R.id.nama).text = pemilik?.nama
        findViewById<TextView>(R.id.nrp).text = pemilik?.nrp
        getAbsenHariIni()
    }

    fun getAbsenHariIni(){
        AndroidNetworking.get(Constant.BASE_API + "/absensi/today")
                .addHeaders(mapOf<String, String>(
                        "Authorization" to "${PrefManager.with(this).token!!.tokenType} ${PrefManager.with(this).token!!.accessToken}",
                        "Accept" to "application/json"
                ))
                .build().getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        // Through getString a JSON null arrives as the text "null", so it is
                        // treated like an absent key and becomes "-".
                        var masuk: String = if (response != null && response.has("masuk") && response.getString("masuk") != "null") response.getString("masuk") else "-"
                        var pulang: String = if (response != null && response.has("pulang") && response.getString("pulang") != "null") response.getString("pulang") else "-"
                        // Server times are parsed as full date-time text and shown with only the
                        // hour part, e.g. an entry at 07:15:30 shows "07:15:30".
                        var simple = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        val simpleHour = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                        val dMasuk = if (masuk != "-") simple.parse(masuk) else null
                        val dPulang = if (pulang != "-") simple.parse(pulang) else null
                        findViewById<TextView>(R.id.masuk).text = if (dMasuk == null) "-" else simpleHour.format(dMasuk)
                        findViewById<TextView>(R.id.pulang).text = if (dPulang == null) "-" else simpleHour.format(dPulang)
                    }

                    // Any request failure resets both times to "-".
                    override fun onError(anError: ANError?) {
                        // handle error
                        findViewById<TextView>(R.id.masuk).text = "-"
                        findViewById<TextView>(R.id.pulang).text = "-"
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        // With onCreate this makes the first launch build the code and request the times twice;
        // later resumes refresh them once.
        generateBarcode()
        registerReceiver(broadcastReceiver, IntentFilter("PROCESSABSENSI"))
    }

    override fun onPause() {
        super.onPause()
        // Balances the registration made in onResume.
        unregisterReceiver(broadcastReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Every matching broadcast refreshes the code, the QR image and today's times.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Called when the BroadcastReceiver gets an Intent it's registered to receive
            Log.e("intent","ON REceive");
            // A new code, QR image and today's times are shown.
            generateBarcode()
        }
    }
}
