/*
 * Drives a registration screen: it validates the form, posts the registration, then signs in with
 * the same credentials and loads the user's profile before opening the main screen. Each step
 * starts the next only from its success callback, so the chain runs register, then token request,
 * then user info. The token saved in PrefManager by the second step is read back by the third. One
 * progress dialog held in loader spans the whole chain; its message changes at each step and any
 * failure dismisses it. The disease list is fetched at startup and feeds both the spinner and the
 * id sent on registration.
 */
package id.obvotro.polres.bjn.tersenyum.register

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.ParsedRequestListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.main.MainActivity
import id.obvotro.polres.bjn.tersenyum.models.OauthToken
import id.obvotro.polres.bjn.tersenyum.models.PenyakitItem
import id.obvotro.polres.bjn.tersenyum.models.UserInfo

import kotlinx.android.synthetic.main.activity_register.*

import org.angmarch.views.NiceSpinner
import org.angmarch.views.OnSpinnerItemSelectedListener
import org.json.JSONObject

class RegistrasiActivity : AppCompatActivity() {

    /**
     * The dialog shown during the request chain; each showLoader call replaces it, and whichever
     * step ends the chain dismisses it.
     */
    var loader : AlertDialog? = null
    /**
     * Null when "Lainnya" is chosen or before the list arrives, which sets the first disease shown.
     */
    var selectedPenyakit : Int? = null
    /**
     * Filled from the server by fetchListPenyakit; if that request fails it stays empty, the
     * disease spinner gets no entries and selectedPenyakit stays null.
     */
    var listPenyakit : List<PenyakitItem> = mutableListOf()
    /**
     * Maps each care-place label shown in the two spinners to the code sent to the server, e.g.
     * "Rawat Jalan" to "rawat_jalan". Being a HashMap, the spinner order follows its iteration
     * order rather than the order of the put calls.
     */
    var listPerawatan = HashMap<String,String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // Each checkbox only shows or hides its own section; the hidden fields keep their values.
        cbSakit.setOnCheckedChangeListener { compoundButton, b ->
            layout_sakit.visibility = if (b) View.VISIBLE else View.GONE
        }
        cbCorona.setOnCheckedChangeListener { compoundButton, b ->
            layout_covid.visibility = if (b) View.VISIBLE else View.GONE
        }
        btnRegister.setOnClickListener {
            doRegister()
        }

        spinnerPenyakit.setOnSpinnerItemSelectedListener(object : OnSpinnerItemSelectedListener {
            override fun onItemSelected(parent: NiceSpinner, view: View?, position: Int, id: Long) {
                run {
                    // The last entry ("Lainnya") lets the user type a diagnosis instead of picking one
                    layout_diagnosis.visibility = if (position == listPenyakit.size) View.VISIBLE else View.GONE
                    // With three diseases loaded the spinner has four entries; positions 0 to 2
                    // map to listPenyakit ids and position 3, equal to listPenyakit.size, clears
                    // the id.
                    selectedPenyakit = if (position == listPenyakit.size) null else listPenyakit.get(position).id
                }
            }
        })

        // The care-place spinners are filled locally, while the disease list arrives later and
        // sets selectedPenyakit when it does.
        initSpinnerPerawatan()
        fetchListPenyakit()

    }

    /**
     * Builds a new non-cancelable dialog each time, so the user cannot close it while a request
     * runs; the previous reference is overwritten, not dismissed.
     */
    fun showLoader(){
        loader = AlertDialog.Builder(this).setMessage("Sedang mengirim data..")
                .setTitle("Mohon tunggu").setCancelable(false).create()
        loader?.show()
    }

    fun initSpinnerPerawatan() {
        listPerawatan.put("Rawat DI RS","rs")
        listPerawatan.put("Rawat DI Rumah","rumah")
        listPerawatan.put("Rawat Jalan","rawat_jalan")

        tempatPerawatanCovid.attachDataSource(listPerawatan.entries.map { it.key }.toMutableList())
        tempatPerawatanSakit.attachDataSource(listPerawatan.entries.map { it.key }.toMutableList())
    }

    /**
     * Checks fields in a fixed order (NRP, password, phone, address) and stops at the first
     * failure, giving focus and an error to that field only. Errors from an earlier attempt are
     * cleared first so a stale message does not stay on a field that is now valid.
     */
    fun doRegister() {
        layout_email.error = null
        layout_password.error = null
        layout_no_telp.error = null
        alamat.error = null

        // The non-zero checks are covered by the minimum lengths, so NRP needs at least 8
        // characters, password 6, phone 10 and address 6; a 7-character NRP falls through to the
        // bottom of the method.
        if(nrp.text.toString().length != 0 && nrp.text.toString().length >= 8){
            if(password.text.toString().length != 0 && password.text.toString().length >=6){
                if(no_telp.text.toString().length != 0 && no_telp.text.toString().length >= 10){
                    if (alamat.text.toString().length != 0 && alamat.text.toString().length >= 6){

                        val isSakit = cbSakit.isChecked

                        showLoader()
                        var body = JSONObject()
                        body.put("nrp","${nrp.text}")
                        body.put("password","${password.text}")
                        body.put("no_telp","${no_telp.text}")
                        body.put("alamat","${alamat.text}")
                        // Flags are sent as the strings "1" and "0", not as JSON booleans.
                        body.put("is_sakit",if(cbSakit.isChecked) "1" else "0")
                        body.put("is_corona",if(cbCorona.isChecked) "1" else "0")
                        // Care-place codes and id_penyakit are added only when their checkbox is
                        // ticked, so the first disease that the hidden spinner shows is not sent.
                        if(cbCorona.isChecked)
                            body.put("perawatan_covid",listPerawatan[tempatPerawatanCovid.selectedItem] )
                        if(cbSakit.isChecked && selectedPenyakit != null)
                            body.put("id_penyakit",selectedPenyakit.toString())
                        if(cbSakit.isChecked)
                            body.put("perawatan_sakit",listPerawatan[tempatPerawatanSakit.selectedItem])
                        // The free-text and leave fields below are always sent, even when their
                        // sections are hidden, and may be empty strings.
                        body.put("diagnosis",diagnosis.text.toString())
                        body.put("mrs",mrs.text.toString())
                        body.put("kontrol_rutin",kontrol_rutin.text.toString())
                        body.put("cuti_kurang",cuti_kurang.text.toString())
                        body.put("cuti_lebih",cuti_lebih.text.toString())
                        body.put("dinas_kurang",if(cbDinasKurang.isChecked) "1" else "0")
                        body.put("dinas_lebih",if(cbDinasLebih.isChecked) "1" else "0")
                        body.put("terakhir_home_visit",terakhir_home_visit.text.toString())

                        // The request is asynchronous: the return below runs before any response,
                        // and the chain continues in the callbacks.
                        AndroidNetworking.post("${Constant.BASE_API}/user/register")
                                .addJSONObjectBody(body)
                                .addHeaders("accept", "application/json")
                                .build().getAsJSONObject(object : JSONObjectRequestListener {
                                    override fun onResponse(response: JSONObject?) {
                                        // Only an explicit success flag moves on to login;
                                        // otherwise the server's error text is shown, or a generic
                                        // message when there is no response at all.
                                        if (response != null && response.getBoolean("success")){
                                            loader?.setMessage("Registrasi Berhasil.\nMendapatkan Token...")
                                            doLogin()
                                        }else{
                                            loader?.dismiss()
                                            Toast.makeText(this@RegistrasiActivity, response?.getString("error") ?: "Terjadi kesalahan", Toast.LENGTH_LONG).show()
                                        }
                                    }

                                    override fun onError(anError: ANError?) {
                                        loader?.dismiss()
                                        RxScheduler.runOnUi { Utils.errorHandler(this@RegistrasiActivity,anError) }

                                    }

                                })

                        return
                    }
                    alamat.requestFocus()
                    alamat.error = "Alamat Wajib diisi dan Minimal 6 karakter"
                    return
                }
                no_telp.requestFocus()
                layout_no_telp.error = "NO Handphone Belum diisi dengan benar"
                return
            }
            password.requestFocus()
            layout_password.error = "Password minimal 6 karakter"
            return
        }
        // Reached when the NRP is too short; its error goes on layout_email, the same container
        // cleared at the top of the method.
        nrp.requestFocus()
        layout_email.error = "NRP Belum diisi dengan benar"
    }

    fun fetchListPenyakit() {
        AndroidNetworking.get("${Constant.BASE_API}/list-penyakit")
                .addHeaders("accept", "application/json")
                .build().getAsJSONObject(object : JSONObjectRequestListener{
                    override fun onResponse(response: JSONObject?) {
                        val type = object : TypeToken<List<PenyakitItem>>() {}.type
                        // The data field is read as a string and parsed by Gson into the disease
                        // list.
                        listPenyakit = Gson().fromJson(response?.getString("data"),type)

                        val listText = listPenyakit.map { it.nama }.toMutableList<String>()
                        // Appending "Lainnya" last makes its spinner position equal to
                        // listPenyakit.size, which the selection listener relies on.
                        listText.add("Lainnya")
                        spinnerPenyakit.attachDataSource(listText)
                        // The spinner shows the first entry, so that is the one sent until another is picked.
                        selectedPenyakit = listPenyakit.firstOrNull()?.id
                    }

                    override fun onError(anError: ANError?) {
                        // A failed fetch leaves the list and spinner empty; no retry is made.
                        RxScheduler.runOnUi { Utils.errorHandler(this@RegistrasiActivity,anError) }
                    }
                })

    }

    /**
     * Requests an OAuth2 token with the password grant, reusing the NRP as username and the
     * password just registered; it is called only after registration succeeds.
     */
    fun doLogin(){

        AndroidNetworking.post(Constant.USER_TOKEN)
                .addBodyParameter(mapOf("username" to "${nrp.text}","password" to "${password.text}","client_id" to "YOUR_CLIENT_ID","client_secret" to "YOUR_CLIENT_SECRET","grant_type" to "password"))
                .addHeaders("Accept", "application/json")
                .setTag("LoginPresenter")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsObject(OauthToken::class.java, object: ParsedRequestListener<OauthToken>{
                    override fun onResponse(response: OauthToken?) {
                        run {
                            // A null parsed token ends the chain silently, closing the dialog
                            // without any message.
                            if(response != null) {
                                loader?.setMessage("Mendapatkan Info User")
                                // The token must be stored before loadUserData runs, since that
                                // method reads it back from PrefManager to build its header.
                                PrefManager.with(this@RegistrasiActivity).token = response
                                loadUserData()
                            }else{
                                loader?.dismiss()
                            }
                        }
                    }

                    override fun onError(anError: ANError?) {
                        loader?.dismiss()
                        RxScheduler.runOnUi { Utils.errorHandler(this@RegistrasiActivity,anError) }

                    }

                })
    }

    /**
     * Sends the stored token as "<tokenType> <accessToken>", e.g. "Bearer abc"; the non-null
     * assertions assume doLogin has already saved it.
     */
    fun loadUserData(){
        AndroidNetworking.get(Constant.USER_INFO)
                .addHeaders(mapOf("Authorization" to "${PrefManager.with(this).token!!.tokenType} ${PrefManager.with(this).token!!.accessToken}","Accept" to "application/json"))
                .setTag("getUserInfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener{
                    override fun onResponse(response: JSONObject?) {
                        RxScheduler.runOnUi {
                            val data = response!!.getString("data")
                            // The data field is parsed into UserInfo and saved through PrefManager
                            // before the screen changes.
                            PrefManager.with(this@RegistrasiActivity).userInfo = Gson().fromJson(data,UserInfo::class.java)

                            loader?.dismiss()
                            // Finishing and starting MainActivity with CLEAR_TASK and NEW_TASK
                            // replaces the whole task, so Back does not return to registration.
                            finish()
                            val intent = Intent(this@RegistrasiActivity, MainActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        }
                    }

                    override fun onError(anError: ANError?) {
                        loader?.dismiss()
                        RxScheduler.runOnUi { Utils.errorHandler(this@RegistrasiActivity,anError) }

                    }

                })
    }
}
