/*
 * Lets the signed-in user pick a duty status from a list fetched from the server, then posts that
 * choice together with a single GPS fix. onCreate starts the list request. The response is cached
 * in PrefManager, and only after that does init read it back, fill the spinner and arm the
 * buttons. The update button toggles isUpdating, and the location callback sends the POST only
 * while that flag is still set. Cancelling or a failed POST clears the flag again. GPS is checked
 * on every resume and before each update attempt.
 */
package id.obvotro.polres.bjn.tersenyum.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView

import androidx.appcompat.app.AppCompatActivity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.SingleShotLocationProvider
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.models.DinasItem

import kotlinx.android.synthetic.main.layout_ubah_status_dinas.*

import org.json.JSONObject

import rx.functions.Action1

class UpdateStatusActivity : AppCompatActivity() {

    /**
     * Shared by the button toggle, the location callback and the POST error handler; it is true
     * from the start of an update until the user cancels or the POST fails.
     */
    var isUpdating = false
    /**
     * Assigned only in init, so it holds nothing until the list request has succeeded.
     */
    private lateinit var dinas : List<DinasItem>

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_ubah_status_dinas)
        getListDinas()
    }

    fun getListDinas() {
        // The same endpoint is read here with GET and written in performUpdateStatus with POST;
        // both require a stored token, because the !! makes a missing one throw.
        AndroidNetworking.get(Constant.USER_INFO + "/dinas")
                .addHeaders(mapOf(
                        "Authorization" to (PrefManager.with(this).token!!.tokenType + " " + PrefManager.with(this).token!!.accessToken),
                        "Accept" to "application/json"
                ))
                .setPriority(Priority.MEDIUM)
                .setTag("getListDinas")
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response : JSONObject?) {
                        RxScheduler.runOnUi(Action1<Any> {
                            // The "data" field is taken as a string holding a JSON array, and the
                            // TypeToken keeps DinasItem as the element type when Gson parses it.
                            val jsonArrDinas = response!!.getString("data")
                            val type = object : TypeToken<List<DinasItem>>(){}.type
                            val dinasTemp = Gson().fromJson<List<DinasItem>>(jsonArrDinas, type)
                            // Stored before init runs, because init reads the list back from
                            // PrefManager rather than from dinasTemp.
                            PrefManager.with(this@UpdateStatusActivity).listDinas = dinasTemp

                            progressBar.visibility = View.GONE
                            // init is reached only on success; after an error the screen has no
                            // spinner data and no button listeners.
                            init()
                        })

                    }

                    override fun onError(anError : ANError?) {
                        RxScheduler.runOnUi(Action1<Any> {
                            progressBar.visibility = View.GONE

                            Utils.errorHandler(this@UpdateStatusActivity, anError)
                        })
                    }
                })

    }

    override fun onResume() {
        super.onResume()
        checkGpsEnable()
    }

    /**
     * When GPS is off, shows a dialog that cannot be dismissed and whose only button opens the
     * location settings with request code 401; onResume repeats the check when the user comes
     * back.
     */
    private fun checkGpsEnable(): Boolean {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        if (!gpsEnabled)
        // Ask the user to turn on GPS; the button opens the location settings
            AlertDialog.Builder(this)
                    .setTitle("Perhatian")
                    .setMessage("GPS harus dinyalakan")
                    .setCancelable(false)
                    .setPositiveButton("Nyalakan") { _ , _ ->
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 401)
                    }
                    .create().show()

        return gpsEnabled
    }

    fun init() {
        // init toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // init view
        dinas = PrefManager.with(this).listDinas
        // Falls back to the first item when the owner's dinas id is not in the list, so the
        // spinner shows the item that an update posts.
        var currentDinas = dinas.firstOrNull {
            // Requires a stored owner. Example: if the list ids are 3, 5 and 7 and the owner's
            // dinas id is 9, the item with id 3 is chosen.
            it.id == PrefManager.with(this).pemilik!!.dinas.id
        } ?: dinas[0]

        // Shows the selected item's icon at start, falling back to the owner's icon when that item
        // has none.
        Glide.with(this)
                .load((if(currentDinas.icon == null) PrefManager.with(this).pemilik!!.icon else currentDinas.icon))
                .placeholder(R.drawable.pin_personil)
                .error(R.drawable.pin_personil)
                .into(image)
        spinnerDinas.attachDataSource(dinas.map { it.kegiatan })
        // The lookup uses DinasItem equality, and currentDinas was taken from this same list.
        spinnerDinas.setSelectedIndex(dinas.indexOfFirst { it == currentDinas })
        spinnerDinas.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent : AdapterView<*>?) {
                Log.e(UpdateStatusActivity::class.java.simpleName, "onNothingSelectListener")
            }

            override fun onItemSelected(parent : AdapterView<*>?, view : View?, position : Int, id : Long) {
                // Reassigns the captured variable, so a location callback that arrives later posts
                // the latest selection.
                currentDinas = dinas[position]
                Glide.with(this@UpdateStatusActivity)
                        .load((if(dinas[position].icon == null)PrefManager.with(this@UpdateStatusActivity).pemilik!!.icon else dinas[position].icon))
                        .placeholder(R.drawable.logo)
                        .error(R.drawable.pin_personil)
                        .into(image)
            }
        })

        btnBatal.setOnClickListener {
            finish()
        }
        btnUpdate.setOnClickListener {
            // With GPS off, only the dialog appears; the button state does not change.
            if(!checkGpsEnable()) return@setOnClickListener

            // One button both starts and cancels. Cancelling resets only the UI and the flag, so a
            // fix that arrives later is dropped by the check in the callback.
            if (isUpdating) {
                // batal
                layoutSpinerProgress.visibility = View.GONE
                btnUpdate.text = "Update Status"
                btnBatal.visibility = View.VISIBLE

                isUpdating = false
            } else {
                // start updating
                layoutSpinerProgress.visibility = View.VISIBLE
                btnUpdate.text = "Batal"
                btnBatal.visibility = View.GONE

                isUpdating = true
                SingleShotLocationProvider(this, object : SingleShotLocationProvider.LocationCallback {
                    override fun onNewLocationAvailable(location : Location?) {
                        // A null fix, or one that comes after the user cancelled, is ignored and
                        // no request is sent.
                        if (location == null || !isUpdating) return
                        // Requires the selected item to have an id.
                        val idDinas = currentDinas.id!!
                        performUpdateStatus(idDinas, currentDinas, location.latitude, location.longitude)
                    }
                })
            }
        }
    }

    /**
     * Sends id_dinas, lat and lng as form body parameters, each converted with toString.
     */
    private fun performUpdateStatus(idDinas : Int, currentDinas : DinasItem?, lat : Double, lng : Double) {
        AndroidNetworking.post(Constant.USER_INFO + "/dinas")
                .addBodyParameter("id_dinas",idDinas.toString())
                .addBodyParameter("lat",lat.toString())
                .addBodyParameter("lng",lng.toString())
                .addHeaders(mapOf(
                        "Authorization" to (PrefManager.with(this).token!!.tokenType + " " + PrefManager.with(this).token!!.accessToken),
                        "Accept" to "application/json"
                ))
                .setTag("updateStatusDinas")
                .setPriority(Priority.MEDIUM)
                .build().getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response : JSONObject?) {
                        // Returns RESULT_OK to the caller and closes the screen; the response body
                        // is not read.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onError(anError : ANError?) {
                        // Restores the same idle state as the cancel branch, so the user can try
                        // again.
                        RxScheduler.runOnUi(Action1<Any> {
                            layoutSpinerProgress.visibility = View.GONE
                            btnUpdate.text = "Update Status"
                            btnBatal.visibility = View.VISIBLE

                            isUpdating = false
                            Utils.errorHandler(this@UpdateStatusActivity, anError)
                        })
                    }
                })

    }

    override fun onOptionsItemSelected(item : MenuItem?) : Boolean {
        // The home arrow closes the screen, and the result of the super call is still returned.
        if (item?.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
