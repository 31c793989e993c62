/*
 * Shows one information item and its attached file, taking the item either as JSON in the intent
 * or by fetching it by id from the API. Both paths set the shared `informasi` field and then call
 * processPdf, which reads that field and picks a viewer. Files whose name ends in ".pdf" are
 * cached in the app's external Documents folder and downloaded there first if absent; any other
 * file is loaded as an image. The loader dialog reference is shared by showLoader and hideLoader,
 * so each fetch replaces the previous dialog.
 */
package id.obvotro.polres.bjn.tersenyum.informasi

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.ablanco.zoomy.Zoomy
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.github.barteksc.pdfviewer.PDFView
import com.google.gson.Gson
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.models.InformasiPdfItem
import java.io.File
import java.util.regex.Pattern
import org.json.JSONObject

class DetailInformasiActivity : AppCompatActivity() {
    private var informasi: InformasiPdfItem? = null
    private var informasiId: Int? = null
    private var loader: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_informasi)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The launch intent goes through onNewIntent, so a first start and a later intent to a
        // running instance take the same path.
        onNewIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen, but the event still falls through to super, whose result is
        // returned.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // With "id" alone, the item is fetched from the server and rendered when the response
        // arrives.
        if (intent?.hasExtra("id") == true && !intent.hasExtra("data")) {
            // A present extra that is not an int yields the -1 default, so the request would then
            // ask for "/informasi-masyarakat/-1".
            informasiId = intent.getIntExtra("id", -1)
            loadData()
        }

        // With "data", the item is rendered at once from the JSON, and its own id is kept.
        if (intent?.hasExtra("data") == true) {
            informasi =
                Gson().fromJson(intent.getStringExtra("data"), InformasiPdfItem::class.java)
            informasiId = informasi?.id
            supportActionBar?.subtitle = informasi?.informasi
            processPdf()
        }
    }

    fun showLoader() {
        // A loader still up from an earlier fetch is closed, so hideLoader can close the new one.
        loader?.dismiss()
        loader = AlertDialog.Builder(this)
            .setTitle("Mohon tunggu")
            .setMessage("Sedang mengambil data")
            .setCancelable(false)
            .create()
        loader?.show()
    }

    fun hideLoader() {
        loader?.dismiss()
    }

    fun loadData() {
        showLoader()
        // The Authorization header joins the stored token type and access token with a space; the
        // `!!` throws if no token is saved, before any request is built.
        AndroidNetworking.get(Constant.BASE_API + "/informasi-masyarakat/" + informasiId)
            .addHeaders(
                mapOf(
                    "Authorization" to "${PrefManager.with(this).token!!.tokenType} ${PrefManager.with(this).token!!.accessToken}",
                    "Accept" to "application/json"
                )
            )
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    hideLoader()

                    // The item is the "data" field read as a string and parsed by Gson; getString
                    // throws JSONException when the key is absent.
                    val item =
                        Gson().fromJson(response?.getString("data"), InformasiPdfItem::class.java)
                    informasi = item
                    supportActionBar?.subtitle = item.informasi
                    processPdf()
                }

                override fun onError(anError: ANError?) {
                    hideLoader()
                    Utils.errorHandler(
                        this@DetailInformasiActivity,
                        anError
                    )
                }

            })
    }

    @SuppressLint("SetTextI18n")
    fun processPdf() {
        if (informasi == null) return
        val file = informasi?.file ?: ""

        val urlTemplate = "[^/]*$"
        val pattern = Pattern.compile(urlTemplate)
        val matcher = pattern.matcher(file)
        if (!matcher.find()) return
        val filename = matcher.group()
        Log.e("Filename", filename)

        // The check is case-sensitive, so "A.PDF" takes the image branch; that branch loads the
        // URL with Glide and makes the view pinch-zoomable.
        if (!filename.endsWith(".pdf")) {
            findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
            findViewById<PDFView>(R.id.pdfView).visibility = View.GONE

            Glide.with(this)
                .load(file)
                .into(findViewById(R.id.imageView))

            Zoomy.Builder(this)
                .target(findViewById<ImageView>(R.id.imageView))
                .register()
            return
        }

        findViewById<ImageView>(R.id.imageView).visibility = View.GONE
        // The cache key is only the file name, so a second open of the same name skips the
        // download, and two items whose files share a name show the same local file.
        var pdfFile = File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), filename)
        if (!pdfFile.exists()) {
            findViewById<PDFView>(R.id.pdfView).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.layoutLoading).visibility = View.VISIBLE

            AndroidNetworking.download(
                file, getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.path, filename
            )
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener { bytesDownloaded, totalBytes ->
                    findViewById<TextView>(R.id.info).text =
                        "Sedang mengunduh\n${(bytesDownloaded * 100 / totalBytes).toInt()}%"
                }
                .startDownload(object : DownloadListener {
                    override fun onDownloadComplete() {
                        // The download was written to the same folder and name passed to download
                        // above, so the rebuilt File points at the new copy.
                        pdfFile = File(
                            getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), filename
                        )
                        findViewById<PDFView>(R.id.pdfView).fromFile(pdfFile).load()
                        findViewById<PDFView>(R.id.pdfView).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.layoutLoading).visibility = View.GONE
                    }

                    override fun onError(anError: ANError?) {
                        // The loading layout stays visible and its text is replaced, so the
                        // failure message takes the place of the progress text.
                        Log.e("error", anError?.message ?: "")
                        findViewById<TextView>(R.id.info).text = "GAGAL Menampilkan data"
                    }
                })
        } else {
            // A cached copy is shown at once, without the loading layout or any network call.
            findViewById<PDFView>(R.id.pdfView).fromFile(pdfFile).load()
            findViewById<PDFView>(R.id.pdfView).visibility = View.VISIBLE
        }
    }
}
