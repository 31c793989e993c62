/*
 * Lets the user file a health report: take a camera photo, tick symptom boxes, type a complaint
 * and upload it all with the device's last known position. onCreate builds the screen and
 * setUpViews wires the photo and send clicks. The camera result comes back through
 * onActivityResult, which stores the compressed photo in mFile and mPath, while each onResume
 * refreshes lat and lng. sendAbsensi then reads those shared fields and the form views, and posts
 * them as one multipart request. A reply with a success key closes the screen with RESULT_OK;
 * other outcomes hide the loading overlay and keep the form open.
 */
package id.obvotro.polres.bjn.tersenyum.kesehatan

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.LayoutInflaterCompat
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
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
import kotlinx.android.synthetic.main.activity_new_absensi.*
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TambahKesehatanActivity : AppCompatActivity() {
    /**
     * Set only after a photo returns from the camera; both fields stay null until then.
     */
    var mPath: String? = null
    var mFile: File? = null
    /**
     * Filled asynchronously in onResume; stays null until a location arrives, and keeps the
     * previous value when a later lookup yields none.
     */
    var lat: Double? = null
    var lng: Double? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // The factory must be installed before super.onCreate, because a LayoutInflater accepts
        // only one factory. Wrapping the AppCompat delegate keeps AppCompat's own view
        // substitution alongside icon inflation.
        LayoutInflaterCompat.setFactory2(layoutInflater, IconicsLayoutInflater2(delegate))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_absensi)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setUpViews()

    }

    private fun setUpViews() {
        image.setImageDrawable(IconicsDrawable(this).icon(FontAwesome.Icon.faw_camera_retro).sizeDp(14).color(ContextCompat.getColor(this, R.color.colorAccent)))
        // The pattern prints the full year for "yyy". The shown time is the moment the form
        // opened, and it is not sent with the report.
        val sdf= SimpleDateFormat("dd MMM yyy HH:mm:ss", Locale.getDefault())
        waktu.setText(sdf.format(Date()))
        image.setOnClickListener { showImagePicker() }
        send.setOnClickListener { sendAbsensi() }
    }

    private fun showImagePicker() {
        // The camera opens only after all three permissions are granted.
        askPermission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE){
            ImagePicker.cameraOnly().start(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if(item?.itemId == android.R.id.home)
            finish()

        // Returns true for every item, so all menu events are consumed here.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // Take the first picked image and compress it
            val image = ImagePicker.getFirstImageOrNull(data)
            // The compressed copy, not the camera original, is what gets uploaded.
            mFile = Utils.compressGambar(this, image.path)
            mPath = mFile?.path
            this.image.setImageURI(Uri.fromFile(mFile))
        }
        // Called for every result, including ones the picker handled.
        super.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        // Passing the activity scopes the listener to its lifecycle.
        LocationServices.getFusedLocationProviderClient(this).lastLocation.addOnSuccessListener(this, OnSuccessListener {
            // No last known location may be available yet
            if (it != null) {
                lat = it.latitude
                lng = it.longitude
            }
        })
    }

    private fun sendAbsensi() {
        // Three characters or fewer are rejected, so "ada" fails while "tidak ada" passes.
        if(keluhan.text.toString().length<=3){
            keluhan.error = "Keluhan wajib diisi. Jika tidak ada keluhan isikan tidak ada"
            return
        }
        // Stays visible on success, since the activity finishes.
        layoutLoading.visibility= View.VISIBLE
        AndroidNetworking.upload(Constant.BASE_API+"/laporan-kesehatan")
            .addHeaders("Authorization", "${PrefManager.with(this).token?.tokenType} ${PrefManager.with(this).token?.accessToken}")
            .addHeaders("Accept", "application/json")
            .addMultipartFile("foto", mFile)
            .addMultipartParameter("keluhan_lain", keluhan.text.toString())
            .addMultipartParameter("demam_panas", if(demam.isChecked) "1" else "0")
            .addMultipartParameter("batuk", if(batuk.isChecked) "1" else "0")
            .addMultipartParameter("bersin", if(bersin.isChecked) "1" else "0")
            .addMultipartParameter("sakit_tenggorokan", if(sakitTenggorokan.isChecked) "1" else "0")
            .addMultipartParameter("diare", if(diare.isChecked) "1" else "0")
            .addMultipartParameter("sulit_nafas", if(sulitNafas.isChecked) "1" else "0")
            .addMultipartParameter("lat", lat.toString())
            .addMultipartParameter("lng", lng.toString())
            .setOkHttpClient(OkHttpClient())
            .setPriority(Priority.MEDIUM)
            .build()
            .setUploadProgressListener { bytesUploaded, totalBytes ->
                info.text = "Mengunggah "+((bytesUploaded.toFloat() / totalBytes.toFloat() * 100).toInt()).toString()+"% ..."
            }
            .getAsString(object : StringRequestListener{
                override fun onResponse(response: String?) {
                    Log.e("Response", response.toString())
                    // Only the presence of the success key is checked, not its value.
                    if (JSONObject(response).has("success")){
                        Toast.makeText(this@TambahKesehatanActivity, "Laporan berhasil dikirim", Toast.LENGTH_LONG).show()
                        // Lets the launching screen know a report was added.
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        Toast.makeText(this@TambahKesehatanActivity, "Laporan gagal dirikim", Toast.LENGTH_LONG).show()
                        layoutLoading.visibility= View.GONE
                    }

                }

                override fun onError(anError: ANError?) {
                    layoutLoading.visibility= View.GONE
                    // Runs for every error; the 422 branch below only adds a field message.
                    Utils.errorHandler(this@TambahKesehatanActivity, anError)
                    if (anError != null && anError.errorCode == 422){
                        // A 422 response carries validation messages per field, and this one's
                        // list is joined with ", " onto the complaint layout.
                        val m = Utils.parseError422(anError.errorBody)
                        if (m.containsKey("keluhan_lain")) layout_keluhan.error = m["keluhan_lain"]?.joinToString()
                    }

                }

            })
    }
}
