/*
 * Screen for submitting a new record with a face photo. The status comes from the launching
 * intent, and the current time is shown for display. A camera photo is compressed into mFile and
 * mPath, then uploaded as multipart with the remark and status, using the stored token. Success
 * returns RESULT_OK and finishes; failure hides the loading overlay and keeps the form open for
 * another try.
 */
package id.obvotro.polres.bjn.tersenyum.absensi

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.LayoutInflaterCompat

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.esafirm.imagepicker.features.ImagePicker
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.context.IconicsLayoutInflater2

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.Utils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_new_absensi_personil.*

import org.json.JSONObject

class NewAbsensiActivity : AppCompatActivity() {

    /**
     * Filled asynchronously in onResume from the last known location; null until a fix arrives or
     * when no location is known.
     */
    private var lat: Double? = null
    private var lng: Double? = null
    /**
     * Set together in onActivityResult; sendAbsensi will not upload while mPath is null.
     */
    private var mFile: File? = null
    private var mPath: String? = null

    private var isFromIntent: Boolean = false
    private var prevActivity: String? = null
    /**
     * Taken from the intent extra with a default of "wfh"; it is sent as the "status" part and
     * picks the toolbar subtitle.
     */
    private var status: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The Iconics factory must be set before super.onCreate, because an inflater accepts only
        // one factory; passing delegate keeps AppCompat view creation working.
        LayoutInflaterCompat.setFactory2(layoutInflater, IconicsLayoutInflater2(delegate))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_absensi_personil)
        // Routing the launch intent through onNewIntent means a first launch and a relaunch read
        // status and run init the same way.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        status = intent?.getStringExtra("status") ?: "wfh"

        // init runs on every new intent, resetting the toolbar, the shown time and the click
        // listeners.
        init()
    }

    fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only "wfh" gives "Dinas Luar"; any other status, including "wfho", shows the WFH
        // subtitle.
        supportActionBar?.subtitle = if (status == "wfh") "Dinas Luar" else "Dinas Rumah (WFH)"

        image.setImageDrawable(
                IconicsDrawable(this@NewAbsensiActivity)
                        .icon(FontAwesome.Icon.faw_camera_retro)
                        .sizeDp(14)
                        .color(ContextCompat.getColor(this@NewAbsensiActivity, R.color.colorAccent))
        )

        // The time is taken when init runs and is only displayed; the upload does not include it.
        val format = SimpleDateFormat("dd MMM yyy HH:mm:ss", Locale.getDefault())
        val text = format.format(Date())
        waktu.setText(text)

        image.setOnClickListener { showImagePicker() }
        send.setOnClickListener { sendAbsensi() }
    }

    /**
     * The lint check is suppressed; this method itself requests no location permission.
     */
    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        // When the check fails, no location request is made and lat and lng keep their earlier
        // values.
        if (!Utils.checkLocationService(this)) {
            return
        }
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // The listener is bound to this activity, so it is dropped when the activity stops, and a
        // null location sets both coordinates to null.
        fusedLocationClient.lastLocation
                .addOnSuccessListener(this, object : OnSuccessListener<Location> {
                    override fun onSuccess(location: Location?) {
                        lat = location?.latitude
                        lng = location?.longitude
                    }
                })
    }

    fun showImagePicker() {
        // The camera picker opens only after all three permissions are granted.
        askPermission(
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) {
            ImagePicker.cameraOnly().start(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // The photo is compressed by Utils.compressGambar, and the resulting file serves both
            // as the upload source and as the preview.
            val image = ImagePicker.getFirstImageOrNull(data)
            val path = image.path
            mFile = Utils.compressGambar(this, path)
            mPath = mFile?.path

            // Looked up by id because the local val image hides the synthetic image view.
            val imageView: ImageView = findViewById(R.id.image)
            imageView.setImageURI(Uri.fromFile(mFile))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun sendAbsensi() {
        // With no photo, the user is told and the picker is reopened instead of uploading.
        if (mPath == null) {
            Toast.makeText(this, "Gambar wajah wajib diisi", Toast.LENGTH_LONG).show()
            image.performClick()
            return
        }

        // The overlay is hidden again only on failure, since success finishes the activity.
        layoutLoading.visibility = View.VISIBLE
        AndroidNetworking.upload("${Constant.BASE_API}/absensi/manual")
                .addHeaders("Authorization", "${PrefManager.with(this).token?.tokenType} ${PrefManager.with(this).token?.accessToken}")
                .addHeaders("Accept", "application/json")
                .addMultipartFile("image", File(mPath!!))
                .addMultipartParameter("keterangan", keterangan.text.toString())
                .addMultipartParameter("status", status)
                .build()
                .setUploadProgressListener { bytesUploaded, totalBytes ->
                    info.text = "Mengunggah ${(bytesUploaded.toFloat() / totalBytes * 100).toInt()}% ..."
                }
                .getAsJSONObject(object : JSONObjectRequestListener {

                    override fun onResponse(response: JSONObject?) {
                        // Any response that has a "success" key counts as success, whatever its
                        // value.
                        if (response != null && response.has("success")) {
                            Toast.makeText(this@NewAbsensiActivity, "Berhasil", Toast.LENGTH_LONG).show()
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            layoutLoading.visibility = View.GONE
                            Toast.makeText(this@NewAbsensiActivity, "Gagal. Silahkan coba lagi", Toast.LENGTH_LONG).show()
                        }
                    }

                    override fun onError(anError: ANError?) {
                        // Error display is left to Utils.errorHandler; hiding the overlay lets the
                        // user retry.
                        Utils.errorHandler(this@NewAbsensiActivity, anError)
                        layoutLoading.visibility = View.GONE
                    }

                })
    }

}
