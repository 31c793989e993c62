/*
 * Runs the home screen: a menu grid, a profile header, a panic button and location tracking, all
 * driven by the MainPresenter built in createPresenter. The presenter reports back through the
 * MainView callbacks here (init, userLoaded, setUpMenusItems, onInfoLoaded, the darurat results),
 * and this class turns them into views and listeners. Request codes connect started screens back
 * to the presenter: 401 (location settings) leads to a permission request, and 301 or 403
 * returning RESULT_OK reloads user info. Each onResume starts the tracking job again and re-checks
 * that GPS is on.
 */
package id.obvotro.polres.bjn.tersenyum.main

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton
import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.bumptech.glide.Glide
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.github.javiersantos.appupdater.AppUpdater
import com.onesignal.OneSignal
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator
import de.hdodenhof.circleimageview.CircleImageView
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.absensi.AbsensiActivity
import id.obvotro.polres.bjn.tersenyum.bmi.BMIActivity
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.MvpBaseActivity
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.informasi.InformasiActivity
import id.obvotro.polres.bjn.tersenyum.jobs.LocationTrackerJob
import id.obvotro.polres.bjn.tersenyum.kegiatan.list.KegiatanActivity
import id.obvotro.polres.bjn.tersenyum.kesehatan.KesehatanActivity
import id.obvotro.polres.bjn.tersenyum.konsultasi.KonsultasiKesehatanActivity
import id.obvotro.polres.bjn.tersenyum.mmc.WebViewActivity
import id.obvotro.polres.bjn.tersenyum.models.MenuItem
import id.obvotro.polres.bjn.tersenyum.mumble.HTActivity
import id.obvotro.polres.bjn.tersenyum.profile.ProfileActivity
import org.json.JSONObject

class MainActivity : MvpBaseActivity<MainView, MainPresenter>(),
    MainView,
    DaruratButtonClickListener.DaruratOnClickListener {

    /**
     * The presenter setup, Mumble setup and user-info load are started before the update checker.
     * AppUpdater then shows its dialog, with Indonesian labels, only when it finds a newer
     * version.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        presenter.init()
        presenter.setUpMumble()
        presenter.loadUserInfo()
        AppUpdater(this)
            .setTitleOnUpdateAvailable("Pembaruan tersedia")
            .setContentOnUpdateAvailable("Update tersedia, silahkan melakukan update ")
            .setButtonUpdate("Update sekarang")
            .setButtonDismiss("Nanti saja")
            .start()
    }

    /**
     * Sends the given push id as fcm_id, with the stored token type and access token as the
     * Authorization header. The !! makes a missing stored token throw before any request is built.
     * Both callbacks post empty blocks, so success and failure look the same to the user.
     */
    fun updateToken(token: String?) {
        AndroidNetworking.post(Constant.USER_FCM)
            .addHeaders(
                mapOf(
                    "Authorization" to "${PrefManager.with(this).token!!.tokenType} ${PrefManager.with(this).token!!.accessToken}",
                    "Accept" to "application/json",
                )
            )
            .addBodyParameter("fcm_id", token)
            .setTag("updateFcmId")
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    RxScheduler.runOnUi { }
                }

                override fun onError(anError: ANError?) {
                    RxScheduler.runOnUi { }
                }

            })
    }

    override fun createPresenter(): MainPresenter {
        return MainPresenter(this)
    }

    /**
     * Tracking runs on every resume, and it runs a second time in checkGpsEnable when the GPS
     * provider is on.
     */
    override fun onResume() {
        super.onResume()
        LocationTrackerJob.runNow()
        checkGpsEnable()
    }

    /**
     * When GPS is off, the dialog cannot be dismissed, and its only button opens location settings
     * with request code 401. Otherwise the tracking job is started directly.
     */
    private fun checkGpsEnable() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder(this)
                .setTitle("Perhatian")
                .setMessage("GPS harus dinyalakan")
                .setCancelable(false)
                .setPositiveButton("Nyalakan") { d, p ->
                    startActivityForResult(
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        401
                    )
                }.create().show()
        } else {
            LocationTrackerJob.runNow()
        }
    }

    /**
     * Save never dismisses the dialog itself: the dialog and the loader go to
     * presenter.ubahProfile together with the two field values.
     */
    private fun showDialogUbahProfil(){
        val builder = AlertDialog.Builder(this).setTitle("Ubah Profil")

        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.layout_ubah_profile,null,false)
        val noTelp = view.findViewById<EditText>(R.id.noTelp)
        val alamat = view.findViewById<EditText>(R.id.alamat)
        val btnSave = view.findViewById<CircularProgressButton>(R.id.btnSimpan)
        val btnCancel = view.findViewById<Button>(R.id.btnBatal)
        val loader = view.findViewById<LottieAnimationView>(R.id.material_loading)

        builder.setView(view)//set layout view ke dia ninya
        val dialog = builder.create()
        btnCancel.setOnClickListener{
            dialog.dismiss()
        }
        btnSave.setOnClickListener {
            // Both checks are stored before they are combined, so both fields show their errors in
            // one tap. A phone entry must be 10 to 13 characters: "08123456789" (11) passes, while
            // a 9-character entry sets the field error.
            val noTelpValid = noTelp.validator()
                .minLength(10)
                .maxLength(13)
                .addErrorCallback {
                    noTelp.error = it
                }
                .check()

            // The address needs at least 6 characters and has no upper limit.
            val alamatValid = alamat.validator()
                .minLength(6)
                .addErrorCallback {
                    alamat.error =it
                }
                .check()
            if (noTelpValid&&alamatValid){
                presenter.ubahProfile(noTelp.text.toString(),alamat.text.toString(),dialog, loader)
            }
        }
        dialog.show()
    }

    /**
     * Sets a three-column grid and asks the presenter for menus and info text. It binds the
     * header, status-card and panic-button listeners, then loads the avatar. Last, it opens the
     * profile dialog when the stored phone number or address is null or empty.
     */
    override fun init() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 3)
        // With nested scrolling off, the grid scrolls together with the enclosing NestedScrollView
        // instead of on its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled =
            false
        presenter.initListMenu()
        presenter.loadInfo()


        findViewById<CircleImageView>(R.id.imgProfile).setOnClickListener {
            val i = Intent(this, ProfileActivity::class.java)
            i.putExtra("prevActivity","MainActivity")
            // Code 403 makes onActivityResult reload user info when the profile screen returns
            // RESULT_OK.
            startActivityForResult(i, 403)
        }
        findViewById<CardView>(R.id.cardStatusGiat).setOnClickListener {
            startActivity(Intent(this, AbsensiActivity::class.java))
        }
        // Returning true consumes the long press, so the card's click handler does not also open
        // AbsensiActivity.
        findViewById<CardView>(R.id.cardStatusGiat).setOnLongClickListener {
            startActivityForResult(Intent(this, UpdateStatusActivity::class.java), 301)
            true
        }
        findViewById<Button>(R.id.btnPanik).setOnClickListener(
            DaruratButtonClickListener(
                this
            )
        )
        // A short press on the same button goes through the darurat click listener, and a long
        // press opens the video call screen.
        findViewById<Button>(R.id.btnPanik).setOnLongClickListener(VideoCallLongClickListener(this))
        loadAva()
        if (PrefManager.with(this).pemilik?.noTelp.isNullOrEmpty()||
            PrefManager.with(this).pemilik?.alamat.isNullOrEmpty()
        ){
            showDialogUbahProfil()
        }
    }

    /**
     * A null photo or a failed load falls back to the pocil drawable. userLoaded calls this again
     * so that a refreshed stored user updates the avatar.
     */
    private fun loadAva() {
        Glide.with(this)
            .load(
                PrefManager.with(this).pemilik?.foto
            )
            .placeholder(R.drawable.pocil)
            .error(R.drawable.pocil)
            .into(findViewById<CircleImageView>(R.id.imgProfile))
    }

    override fun onInfoLoaded(info: String) {
        findViewById<TextView>(R.id.tvInfo).text = info
    }

    override fun onInfoFailedToLoad() {

    }

    /**
     * After user info is stored, this links the user id to OneSignal and enables the subscription.
     * It runs tracking once and stores the periodic job's id in preferences, then fills the name
     * and rank line and the NRP and position line from the stored owner.
     */
    @SuppressLint("SetTextI18n")
    override fun userLoaded() {
        loadAva()
        OneSignal.setExternalUserId(PrefManager.with(this).userInfo?.id.toString())
        OneSignal.setSubscription(true)
        LocationTrackerJob.runNow()
        PrefManager.with(this).jobIdTracking = LocationTrackerJob.runPeriodic()
        findViewById<TextView>(R.id.tvNama).text =
            "${PrefManager.with(this).userInfo?.pemilik?.pangkat} ${PrefManager.with(this).userInfo?.pemilik?.nama}"
        findViewById<TextView>(R.id.nrp).text = "${
            PrefManager.with(this).userInfo?.pemilik?.nrp
        } - ${PrefManager.with(this).userInfo?.pemilik?.jabatan}"
    }

    /**
     * The scroll to the top is posted so that it runs after the grid has been laid out inside the
     * scroll view.
     */
    override fun setUpMenusItems(menu: ArrayList<MenuItem>) {
        val adapter = MenuItemAdapter()
        adapter.setItems(menu)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<NestedScrollView>(R.id.nestedScrollView).post {
            findViewById<NestedScrollView>(R.id.nestedScrollView).scrollTo(0, 0)
        }
        adapter.setOnClick { view, position ->
            val i = when (menu[position].id) {
                1 -> {
                    Intent(this, KesehatanActivity::class.java)
                }
                2 -> {
                    Intent(this, KegiatanActivity::class.java)
                }
                3 -> {
                    Intent(this, HTActivity::class.java)
                }
                4 -> {
                    Intent(this, InformasiActivity::class.java)
                }
                5 -> {
                    Intent(this, BMIActivity::class.java)
                }
                6 -> {
                    Intent(
                        this,
                        WebViewActivity::class.java
                    ).apply {
                        // The web view is given the portal link and told to hide its toolbar.
                        putExtra("link", "https://portal.example/")
                        putExtra("has_toolbar", false)
                    }
                }


                7->{

                    Intent(this, KonsultasiKesehatanActivity::class.java)
                }
                else -> null
            }
            i?.putExtra("prevActivity","MainActivity")
            startActivity(i)
        }
    }

    /**
     * The result block is empty, so nothing here reacts to what the user grants.
     */
    override fun requestPermission() {
        askPermission {

        }
    }

    override fun onDaruratError() {
        Toast.makeText(this, "Darurat gagal di kirim", Toast.LENGTH_LONG).show()
    }

    override fun onDaruratSuccess() {
        Toast.makeText(this, "Darurat berhasil di kirim", Toast.LENGTH_LONG).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 401 asks for permissions whatever the result code, because it is checked before the
        // RESULT_OK test.
        if (requestCode == 401) {
            presenter.requestPermissions()
        }
        // 301 (status dinas, a long press on the status card) and 403 (the profile screen opened
        // from the avatar) reload user info when that screen reports RESULT_OK.
        if (resultCode== Activity.RESULT_OK){
            when(requestCode){
                301,403->{
                    presenter.loadUserInfo()
                }
            }
        }
    }

    /**
     * Shown after a single tap on the panic button; the message asks the user to tap three times
     * quickly.
     */
    override fun onCenterButtonCliecOnce() {
        Toast.makeText(this, "Sentuh 3x secara cepat", Toast.LENGTH_LONG).show()
    }

    /**
     * The panic button's click listener calls this, and this in turn asks the presenter to check
     * and send the darurat request.
     */
    override fun onDaruratButtonClick() {
        presenter.checkDarurat()
    }

    /**
     * These switch the panic button on and off from the MainView side.
     */
    override fun disableButton() {
        findViewById<Button>(R.id.btnPanik).isEnabled = false
    }

    override fun enableButton() {
        findViewById<Button>(R.id.btnPanik).isEnabled = true
    }
}
