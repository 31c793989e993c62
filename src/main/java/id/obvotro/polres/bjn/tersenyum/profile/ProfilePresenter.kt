/*
 * Drives the profile screen: it builds the profile menu for the attached view and opens dialogs to
 * edit phone and address, change the password and toggle notification preferences kept in
 * PrefManager. Logout, profile edit, password change and photo upload each send the stored token
 * type and access token as the Authorization header through AndroidNetworking. Results come back
 * as Toasts, as dialog dismissal or as ProfileView callbacks. Each editing dialog stores its
 * loading animation in the shared mLoader field, which ubahProfile and ubahPassword then show and
 * hide. The activity must be given through the secondary constructor before any method that builds
 * views or reads preferences runs.
 */
package id.obvotro.polres.bjn.tersenyum.profile

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton
import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.onesignal.OneSignal
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.profile.AdapterMenuProfil.ItemMenuProfil
import okhttp3.OkHttpClient
import org.json.JSONObject
import rx.functions.Action1
import java.io.File

class ProfilePresenter() :
    MvpBasePresenter<ProfileView>() {
    /**
     * Null until an editing dialog is inflated. Opening the profile or password dialog replaces
     * it, so a later request toggles the loader of the most recently opened dialog.
     */
    private var mLoader: LottieAnimationView? = null
    /**
     * Only the secondary constructor sets this, so a presenter made with the no-argument
     * constructor throws UninitializedPropertyAccessException on first use.
     */
    private lateinit var activity: Activity

    constructor(activity: Activity) : this() {
        this.activity = activity
    }

    /**
     * Forwards only while a view is attached; otherwise the call does nothing.
     */
    fun init() {
        ifViewAttached { view -> view.init() }
    }

    /**
     * The four entries appear in list order Profil saya, Ubah Password, Notifikasi, Logout,
     * carrying ids 1, 4, 2, 3. Any click handling keyed on the id must use these numbers, not the
     * position.
     */
    fun setUpMenus() {
        val menuProfils = ArrayList<ItemMenuProfil>()


        menuProfils.add(
            ItemMenuProfil(
                1,
                "Profil saya",
                IconicsDrawable(activity)
                    .icon(FontAwesome.Icon.faw_user)
                    .color(ContextCompat.getColor(activity, R.color.colorAccent))
                    .sizeDp(24)
            )
        )

        menuProfils.add(
            ItemMenuProfil(
                4,
                "Ubah Password",
                IconicsDrawable(activity)
                    .icon(FontAwesome.Icon.faw_key)
                    .color(ContextCompat.getColor(activity, R.color.colorAccent))
                    .sizeDp(24)
            )
        )

        menuProfils.add(
            ItemMenuProfil(
                2,
                "Notifikasi",
                IconicsDrawable(activity)
                    .icon(FontAwesome.Icon.faw_bell1)
                    .color(ContextCompat.getColor(activity, R.color.colorAccent))
                    .sizeDp(24)
            )

        )

        menuProfils.add(
            ItemMenuProfil(
                3,
                "Logout",
                IconicsDrawable(activity)
                    .icon(FontAwesome.Icon.faw_sign_out_alt)
                    .color(ContextCompat.getColor(activity, R.color.colorAccent))
                    .sizeDp(24)
            )
        )
        // If no view is attached, the freshly built list is discarded.
        ifViewAttached { it.initMenu(menuProfils) }
    }

    /**
     * The save button validates both fields and hands them to ubahProfile. The dialog is not
     * closed here; ubahProfile dismisses it only when the server reports success.
     */
    fun showUbahProfileView() {
        val builder = AlertDialog.Builder(activity)
            .setTitle("Ubah Profil")

        val dialogViewhome = LayoutInflater.from(activity).inflate(
            R.layout.layout_ubah_profile, null, false
        )

        val noTelp = dialogViewhome.findViewById<EditText>(id.obvotro.digital.e.yanmas.mabes.R.id.noTelp)
        val alamat = dialogViewhome.findViewById<EditText>(id.obvotro.digital.e.yanmas.mabes.R.id.alamat)
        val btnSimpan = dialogViewhome.findViewById<CircularProgressButton>(id.obvotro.digital.e.yanmas.mabes.R.id.btnSimpan)
        val batal = dialogViewhome.findViewById<Button>(id.obvotro.digital.e.yanmas.mabes.R.id.btnBatal)
        // Overwrites any loader kept from an earlier dialog so ubahProfile drives the one in this
        // dialog.
        mLoader = dialogViewhome.findViewById(id.obvotro.digital.e.yanmas.mabes.R.id.material_loading)
        builder.setView(dialogViewhome)
        val alertDialog = builder.create()

        batal.setOnClickListener {
            alertDialog.dismiss()
        }
        btnSimpan.setOnClickListener {
            // The phone must be 10 to 13 characters: "08123456789" (11) passes, "0812345" (7)
            // fails. Both results are stored before they are combined, so both fields show their
            // errors in the same click.
            val validNoTelp = noTelp.validator()
                .minLength(10)
                .maxLength(13)
                .addErrorCallback {
                    noTelp.error = it
                }
                .check()

            val validAlamat = alamat.validator()
                .minLength(6)
                .addErrorCallback {
                    alamat.error = it
                }
                .check()

            // Nothing is sent unless both checks pass; the error callbacks have already marked the
            // failing fields.
            if (validNoTelp && validAlamat) {
                ubahProfile(noTelp.text.toString(), alamat.text.toString(), alertDialog)
            }
        }
        alertDialog.show()

    }

    /**
     * Same flow as the profile dialog, but with three password fields that each need at least 6
     * characters before ubahPassword is called.
     */
    fun showUbahPasswordView() {
        val builder = AlertDialog.Builder(activity)
            .setTitle("Ubah password")

        val dialogViewhome = LayoutInflater.from(activity).inflate(
            R.layout.layout_ubah_password, null, false
        )

        val passBaru = dialogViewhome.findViewById<EditText>(R.id.pass)
        val passLama = dialogViewhome.findViewById<EditText>(R.id.oldPass)
        val passNewKonfrm = dialogViewhome.findViewById<EditText>(R.id.passConfrm)
        val btnSimpan = dialogViewhome.findViewById<CircularProgressButton>(id.obvotro.digital.e.yanmas.mabes.R.id.btnSimpan)
        val batal = dialogViewhome.findViewById<Button>(id.obvotro.digital.e.yanmas.mabes.R.id.btnBatal)
        mLoader = dialogViewhome.findViewById(id.obvotro.digital.e.yanmas.mabes.R.id.material_loading)
        builder.setView(dialogViewhome)
        val alertDialog = builder.create()

        batal.setOnClickListener {
            alertDialog.dismiss()
        }
        btnSimpan.setOnClickListener {
            // All three validators run before the combined check, so every short field gets its
            // error at once instead of stopping at the first failure.
            val validPassBaru = passBaru.validator()
                .minLength(6)
                .addErrorCallback {
                    passBaru.error = it
                }
                .check()

            val validNewPass = passNewKonfrm.validator()
                .minLength(6)
                .addErrorCallback {
                    passNewKonfrm.error = it
                }
                .check()

            val validPassOld = passLama.validator()
                .minLength(6)
                .addErrorCallback {
                    passLama.error = it
                }
                .check()

            // The confirmation is passed on as its own value to ubahPassword alongside the new
            // password.
            if (validPassBaru && validNewPass && validPassOld) {
                ubahPassword(
                    passLama.text.toString(),
                    passBaru.text.toString(),
                    passNewKonfrm.text.toString(),
                    alertDialog
                )
            }
        }
        alertDialog.show()

    }

    /**
     * Each checkbox change is saved to preferences immediately. The "Selesai" button only closes
     * the dialog and does not save anything itself.
     */
    fun showNotifikasiView() {
        val builder = AlertDialog.Builder(activity)
            .setTitle("Pengaturan Notifikasi")
            .setPositiveButton("Selesai") { dialog, _ ->
                dialog.dismiss()
            }

        val dialogViewhome = LayoutInflater.from(activity).inflate(
            R.layout.layout_notifikasi, null, false
        )

        val cbnotif = dialogViewhome.findViewById<CheckBox>(R.id.cbNotif)
        val cbBisu = dialogViewhome.findViewById<CheckBox>(R.id.cbBisu)
        val cbGetar = dialogViewhome.findViewById<CheckBox>(R.id.cbGetar)

        val prefManager = PrefManager.with(activity)
        // The stored values are applied before the listeners are attached, so this initial setup
        // writes nothing back and shows no Toast.
        cbnotif.isChecked = prefManager.notif
        cbBisu.isChecked = prefManager.notifBisu
        cbGetar.isChecked = prefManager.notifGetar

        // Sets the enabled state of the mute and vibrate boxes to match the stored notification
        // flag when the dialog opens.
        checkKondisi(cbBisu, cbGetar)


        cbnotif.setOnCheckedChangeListener { _, b ->
            PrefManager.with(activity).notif = b
            // Runs after the new value is written because checkKondisi reads the flag back from
            // PrefManager. Swapping the two lines would apply the previous state.
            checkKondisi(cbBisu, cbGetar)
            Toast.makeText(activity, "Pengaturan berhasil disimpan", Toast.LENGTH_LONG)
                .show()
        }

        // Mute and vibrate are stored independently. Turning notifications off only disables these
        // boxes and leaves their saved values unchanged.
        cbGetar.setOnCheckedChangeListener { _, b ->
            PrefManager.with(activity).notifGetar = b
            Toast.makeText(activity, "Pengaturan berhasil disimpan", Toast.LENGTH_LONG)
                .show()
        }

        cbBisu.setOnCheckedChangeListener { _, b ->
            PrefManager.with(activity).notifBisu = b
            Toast.makeText(activity, "Pengaturan berhasil disimpan", Toast.LENGTH_LONG)
                .show()
        }

        builder.setView(dialogViewhome)
        val alertDialog = builder.create()
        alertDialog.show()
    }

    // Mute and vibrate options are only editable while notifications are enabled
    private fun checkKondisi(cbBisu: CheckBox, cbGetar: CheckBox) {
        if (PrefManager.with(activity).notif) {
            cbBisu.isEnabled = true
            cbGetar.isEnabled = true
        } else {
            cbBisu.isEnabled = false
            cbGetar.isEnabled = false
        }
    }

    /**
     * Turns off the OneSignal subscription first, then asks the server to log out. Both the
     * response and any error are ignored, and nothing local is cleared here. The token!!
     * dereference throws NullPointerException if no token is stored.
     */
    fun doLogout() {
        OneSignal.setSubscription(false)
        AndroidNetworking
            .get(Constant.USER_INFO + "/logout")
            .addHeaders(
                mapOf(
                    "Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}",
                    "Accept" to "application/json"
                )
            )
            .setPriority(Priority.MEDIUM)
            .setTag("Logout")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                }

                override fun onError(anError: ANError?) {

                }
            })
    }

    /**
     * Shows the loader and posts no_hp and alamat as form fields. The dialog is passed in so it
     * can be closed once the server accepts the change.
     */
    fun ubahProfile(noTelp: String, alamat: String, alertDialog: AlertDialog) {
        mLoader?.visibility = View.VISIBLE
        AndroidNetworking.post(Constant.USER_INFO + "/ubah_profil")
            .addHeaders(
                mapOf(
                    "Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}",
                    "Accept" to "application/json"
                )
            )
            .addBodyParameter("no_hp", noTelp)
            .addBodyParameter("alamat", alamat)
            .setPriority(Priority.MEDIUM)
            .setTag("Ubah profile")
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // Success means only that a "success" key exists, whatever its value. The
                    // loader is left visible because it disappears with the dismissed dialog.
                    if (response!!.has("success")) {
                        Toast.makeText(activity, "Berhasil di ubah", Toast.LENGTH_LONG)
                            .show()
                        alertDialog.dismiss()
                    } else {
                        Toast.makeText(
                            activity, "Terjadi kesalahan", Toast.LENGTH_LONG
                        ).show()
                        // On rejection the loader is hidden and the dialog stays open, keeping the
                        // entered values so the user can retry.
                        mLoader?.visibility = View.GONE
                    }
                }

                override fun onError(anError: ANError?) {
                    // The error path goes through RxScheduler.runOnUi before touching the Toast
                    // helper and the loader.
                    RxScheduler.runOnUi(Action1 {
                        Utils.errorHandler(activity, anError)
                        mLoader?.visibility = View.GONE
                    })
                }

            })
    }

    /**
     * Sends the old, new and confirmation passwords with the stored token. It closes the dialog
     * only when the response contains a "success" key.
     */
    private fun ubahPassword(
        oldPass: String,
        pass: String,
        pass_confrm: String,
        alertDialog: AlertDialog
    ) {
        mLoader?.visibility = View.VISIBLE
        AndroidNetworking.post(Constant.UBAH_PASSWORD)
            .addBodyParameter(
                mapOf(
                    "old_password" to oldPass,
                    "password" to pass,
                    "password_confirmation" to pass_confrm
                )
            )
            .addHeaders(
                mapOf(
                    "Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}",
                    "Accept" to "application/json"
                )
            )
            .setTag("ubahpassword")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    // Every branch here goes through RxScheduler.runOnUi. On success the loader is
                    // hidden and the dialog dismissed without a Toast.
                    if (response!!.has("success")) {
                        RxScheduler.runOnUi(Action1 {
                            mLoader?.visibility = View.GONE
                            alertDialog.dismiss()
                        })

                    } else {
                        RxScheduler.runOnUi(Action1 {
                            // A response without "success" keeps the dialog open so the user can
                            // correct the passwords.
                            Toast.makeText(activity, "Terjadi kesalahan", Toast.LENGTH_LONG).show()
                            mLoader?.visibility = View.GONE
                        })
                    }
                }

                override fun onError(anError: ANError?) {
                    RxScheduler.runOnUi(Action1 {
                        Utils.errorHandler(activity, anError)
                        mLoader?.visibility = View.GONE
                    })
                }

            })

    }

    /**
     * A null file is reported to the view as "Gagal mendapatkan gambar", and no request is made.
     */
    fun updateProfile(file: File?) {
        if (file == null) {
            RxScheduler.runOnUi(Action1 {
                ifViewAttached { view ->
                    view.updateProfileFailure("Gagal mendapatkan gambar")
                }
            })
            return

        }
        // A new OkHttpClient is built for every upload and set on this request only.
        val okHttpClient = OkHttpClient()

        // Uploads the image as the multipart part "foto" to the update_pp endpoint, authorised
        // with the same token header as the other requests.
        AndroidNetworking.upload(Constant.USER_INFO + "/update_pp")
            .addHeaders(
                mapOf(
                    "Authorization" to "${PrefManager.with(activity).token!!.tokenType} ${PrefManager.with(activity).token!!.accessToken}",
                    "Accept" to "application/json"
                )
            )
            .addMultipartFile("foto", file)
            .setOkHttpClient(okHttpClient)
            .setTag("Upload personil")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    RxScheduler.runOnUi(Action1 {
                        // Presence of "success" selects the success callback. Otherwise the
                        // "error" string is passed on, and org.json's getString throws
                        // JSONException if that key is missing.
                        if (response!!.has("success")) {
                            ifViewAttached {
                                it.updateProfilSuccess()
                            }
                        } else {
                            ifViewAttached {
                                it.updateProfileFailure(response.getString("error"))
                            }
                        }
                    })
                }

                override fun onError(anError: ANError?) {
                    RxScheduler.runOnUi(Action1 {
                        // Network failures go to both the shared error handler and the view's
                        // failure callback, so the user can get two separate notices.
                        Utils.errorHandler(activity, anError)
                        ifViewAttached {
                            // An error without a message is shown as "Terjadi kesalahan".
                            it.updateProfileFailure(anError?.message ?: "Terjadi kesalahan")
                        }
                    })
                }

            })
    }


}
