/*
 * Collects an activity report (a title, personnel count, result text, a type chosen from a
 * spinner, a map location and one photo) and passes it to the presenter as a string map plus an
 * image path. onCreate reads the launching intent before calling presenter.init(). init requests
 * the type data, and tipeJenisSuccessLoad fills the spinner and shows the routine form. Every
 * showInput* method first calls resetInput, so only its own fields stay visible. mPath, mFile and
 * isFromIntent are shared by intent handling, the picker result and resetInput, which lets an
 * image that came with the intent survive form resets.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan.tambah

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.core.view.LayoutInflaterCompat
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.places.Places
import com.mikepenz.iconics.context.IconicsLayoutInflater2
import com.schibstedspain.leku.LocationPickerActivity
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.MvpBaseActivity
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.kegiatan.TipeJenis
import id.obvotro.polres.bjn.tersenyum.kegiatan.list.KegiatanActivity
import kotlinx.android.synthetic.main.activity_tambah_kegiatan.*
import java.io.File

class TambahKegiatanActivity : MvpBaseActivity<TambahKegiatanView, TambahKegiatanPresenter>(),
    TambahKegiatanView, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private lateinit var googleApiClient: GoogleApiClient
    private var mPath: String? = null
    private var mFile: File? = null
    private var isFromIntent = false
    /**
     * Request code that onActivityResult matches to read the location picker's reply.
     */
    private val PLACE_PICKER_REQUEST = 121
    /**
     * Set only from a RESULT_OK location picker reply. A missing extra becomes 0.0 rather than
     * null.
     */
    private var lat: Double? = null
    private var lng: Double? = null
    /**
     * listTipe is indexed by onItemSelected's raw position. listJenis is indexed one lower than
     * spinnerJenis, because the spinner has a placeholder at index 0.
     */
    private var listTipe: List<TipeJenis.Tipe?>? = null
    private var listJenis: List<TipeJenis.Jenis?>? = null
    /**
     * When this equals "KegiatanActivity", leaving the screen only finishes it and starts no new
     * list screen.
     */
    private var prevActivity: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The factory goes in before super.onCreate because an inflater accepts Factory2 only
        // once, and AppCompat installs its own during onCreate. Passing the AppCompat delegate
        // lets Iconics wrap it.
        LayoutInflaterCompat.setFactory2(layoutInflater, IconicsLayoutInflater2(delegate))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tambah_kegiatan)
        // The launching intent goes through the same handler as later ones. It runs before
        // presenter.init so that isFromIntent is already set when resetInput would otherwise clear
        // the received image.
        onNewIntent(intent)
        presenter.init()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        intent!!.let {
            if (intent.hasExtra("prevActivity"))
                prevActivity = intent.getStringExtra("prevActivity")

            // A share from another app: the shared text becomes the title.
            if (intent.action == Intent.ACTION_SEND) {
                val msg = intent.getStringExtra(Intent.EXTRA_TEXT)
                findViewById<EditText>(R.id.kegiatan).setText(msg)

                // The shared image is copied through the content resolver, since a content URI's
                // path is no file. Text shared alone leaves the image to be picked.
                (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let { uri ->
                    mFile = File(cacheDir, "dokumentasi.jpg").apply { contentResolver.openInputStream(uri)!!.use { i -> outputStream().use { i.copyTo(it) } } }
                    mPath = mFile!!.path
                    findViewById<ImageView>(R.id.dokumentasi).setImageURI(Uri.fromFile(mFile))
                }
                isFromIntent = true
            } else if (intent.hasExtra("image") && intent.hasExtra("judul")) {
                findViewById<EditText>(R.id.kegiatan).setText(intent.getStringExtra("judul"))

                val file = File(intent.getStringExtra("image"))
                mPath = file.path
                mFile = file
                findViewById<ImageView>(R.id.dokumentasi).setImageURI(Uri.fromFile(mFile))
                isFromIntent = true
            }
        }
    }

    override fun createPresenter() = TambahKegiatanPresenter(this)

    override fun onBackPressed() {
        super.onBackPressed()
        // Opens the list screen unless this screen was started from it.
        if (prevActivity != "KegiatanActivity") startActivity(Intent(this, KegiatanActivity::class.java))
        finish()
    }

    /**
     * Sets up the toolbar, send button, Places client and map field, then requests type data.
     * resetInput runs last so every optional input starts hidden.
     */
    override fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        btnSend.setOnClickListener(this)

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle.
        googleApiClient = GoogleApiClient.Builder(this)
            .addApi(Places.GEO_DATA_API)
            .addApi(Places.PLACE_DETECTION_API)
            .enableAutoManage(this, null).build()

        presenter.getTipe()
        lokasiPeta.setOnClickListener(this)
        resetInput()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item!!.let {
            // The toolbar's up arrow behaves exactly like the back button.
            if (item.itemId == android.R.id.home) {
                onBackPressed()
            }

            return super.onOptionsItemSelected(it)
        }
    }

    override fun dataSuccessSend() {
        layoutLoading.visibility = View.GONE
        // RESULT_OK reaches a caller that started this screen for a result; the list is opened
        // only for other origins.
        setResult(Activity.RESULT_OK)
        if (prevActivity != "KegiatanActivity") startActivity(Intent(this, KegiatanActivity::class.java))
        finish()
    }

    override fun dataFailedToSend(err: String) {
        Toast.makeText(this, err, Toast.LENGTH_LONG).show()
        layoutLoading.visibility = View.GONE
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position is used unshifted as an index into listTipe, unlike the jenis spinner, which
        // has an extra first entry.
        presenter.setInput(listTipe!![position]!!)
    }

    /**
     * Stores both lists and shows the routine form before filling the spinner.
     */
    override fun tipeJenisSuccessLoad(tipeJenis: TipeJenis) {
        listJenis = tipeJenis.jenis
        listTipe = tipeJenis.tipe

        showInputGiatRutin()

        val listSpinner = listJenis?.map { it?.jenis }?.toMutableList()
        // Because of this placeholder, a list of 3 jenis gives 4 entries, and selectedIndex 2 maps
        // to listJenis[1] in sendKegiatan.
        listSpinner?.add(0, "-- Pilih Jenis Kegiatan --")
        spinnerJenis.attachDataSource(listSpinner?.toList()!!)
    }

    override fun tipeJenisFailToLoad(err: String) {
        Toast.makeText(this, err, Toast.LENGTH_LONG).show()
        // Retries at once, so each failure shows a toast and triggers another request.
        presenter.getTipe()
    }

    /**
     * Hides every optional input, clears all text and restores the default hints for hasil and
     * kegiatan. The shown-form methods build on this clean state.
     */
    override fun resetInput() {
        spinnerJenis.visibility = View.GONE
        tvJenisGiat.visibility = View.GONE
        layoutInputJenisKegiatan.visibility = View.GONE
        layoutInputSasaran.visibility = View.GONE
        layoutInputKegiatan.visibility = View.GONE
        layoutInputLokasi.visibility = View.GONE
        layoutInputKuatPers.visibility = View.GONE
        layoutInputHasil.visibility = View.GONE
        layoutInputHasilK2YD.visibility = View.GONE
        layoutInputDasar.visibility = View.GONE
        layoutInputModOperand.visibility = View.GONE
        layoutInputTskBB.visibility = View.GONE
        layoutInputPerkembangan.visibility = View.GONE
        layoutInputKeterangan.visibility = View.GONE
        layoutDokumentasi.visibility = View.GONE

        jenisKegiatn.text.clear()
        sasaran.text.clear()
        kegiatan.text.clear()
        lokasi.text.clear()
        kuatPers.text.clear()
        hasil.text.clear()
        jmlBB.text.clear()
        jmlTsk.text.clear()
        jmlGiat.text.clear()
        dasar.text.clear()
        modOperan.text.clear()
        tskBB.text.clear()
        perkembangan.text.clear()
        keterangan.text.clear()

        layoutInputHasil.hint = "Hasil yang didapat"
        layoutInputKegiatan.hint = "Kegiatan"

        hasil.hint = "Hasil yang didapat"
        kegiatan.hint = "Kegiatan"

        // An image that came with the intent is kept, along with its path and file, across every
        // form switch.
        if (isFromIntent) return

        dokumentasi.setOnClickListener(null)
        dokumentasi.setImageResource(R.drawable.image_add_button)
        mPath = null
        mFile = null
    }

    override fun onClick(v: View?) {
        v!!.let {
            when (v.id) {
                R.id.btnSend -> {
                    sendKegiatan()
                }
                R.id.dokumentasi -> {
                    // Single image, no video. The result comes back to onActivityResult, where
                    // ImagePicker.shouldHandle recognises it.
                    ImagePicker.create(this)
                        .includeVideo(false)
                        .folderMode(true)
                        .returnMode(ReturnMode.ALL)
                        .single().start()
                }
                R.id.lokasiPeta -> {
                    // The picker replies with "latitude", "longitude" and "location_address"
                    // extras. shouldReturnOkOnBackPressed makes leaving it with back still yield
                    // RESULT_OK.
                    val locationPickerIntent = LocationPickerActivity.Builder()
                        .withGeolocApiKey("YOUR_GEOLOC_API_KEY")
                        .withDefaultLocaleSearchZone()
                        .shouldReturnOkOnBackPressed()
                        .withStreetHidden()
                        .withCityHidden()
                        .withZipCodeHidden()
                        .withSatelliteViewHidden()
                        .withGoogleTimeZoneEnabled()
                        .withVoiceSearchHidden()
                        .withUnnamedRoadHidden()
                        .build(applicationContext)

                    startActivityForResult(locationPickerIntent, PLACE_PICKER_REQUEST)
                }
            }
        }
    }

    override fun uploadProgress(prog: Int) {
        // prog is shown directly as a percentage, for example "Sedang mengunggah 40%".
        info.text = "Sedang mengunggah $prog%"
    }

    private fun sendKegiatan() {
        // All three validators run before any early return, so each invalid field shows its error
        // through its callback on the same tap.
        val checkKegiatan = kegiatan.validator()
            .nonEmpty()
            .minLength(3)
            .addErrorCallback { layoutInputKegiatan.error = it }
            .check()
        Log.e(TambahKegiatanActivity::class.java.simpleName, checkKegiatan.toString())
        val checkKuatPers = kuatPers.validator()
            .validNumber()
            .addErrorCallback { layoutInputKuatPers.error = it }
            .check()
        val checkHasil = hasil.validator()
            .minLength(8)
            .addErrorCallback { layoutInputHasil.error = it }
            .check()

        // Index 0 is the placeholder inserted in tipeJenisSuccessLoad.
        if (spinnerJenis.selectedIndex == 0) {
            Toast.makeText(this, "Jenis belum dipilih", Toast.LENGTH_SHORT).show()
            return
        }

        if (lat == null && lng == null) {
            Toast.makeText(this, "Lokasi peta belum dipilih", Toast.LENGTH_LONG).show()
            // Each missing item is reported with a toast and its picker is opened, and nothing is
            // sent on that tap.
            lokasiPeta.performClick()
            return
        }

        if (mPath.isNullOrEmpty()) {
            Toast.makeText(this, "Gambar belum dipilih", Toast.LENGTH_LONG).show()
            // This click only opens the picker after a showInput* method has set the listener on
            // dokumentasi.
            dokumentasi.performClick()
            return
        }

        val mapValue = HashMap<String, String>()
        // Subtracts the placeholder offset: selectedIndex 1 is listJenis[0].
        val jenis = listJenis!![spinnerJenis.selectedIndex - 1]!!
        // Doubles are sent as their Kotlin string form, for example "-7.15".
        mapValue.put("lat", lat.toString())
        mapValue.put("lng", lng.toString())
        mapValue.put("judul", kegiatan.text.toString())
        mapValue.put("id_jenis", jenis.id.toString())
        mapValue.put("hasil", hasil.text.toString())
        mapValue.put("kuat_pers", kuatPers.text.toString())

        // Upload starts only when all three validations passed; otherwise the field errors stay
        // and the loading layer remains hidden.
        if (checkKegiatan && checkKuatPers && checkHasil) {
            layoutLoading.visibility = View.VISIBLE
            presenter.uploadKegiatan(mapValue, mPath)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        try {
            // The picker branch runs before the resultCode check, since shouldHandle checks the
            // result itself. The compressed copy replaces both mPath and mFile.
            if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
                val image = ImagePicker.getFirstImageOrNull(data)
                val file = Utils.compressGambar(this, image?.path!!)
                mFile = File(file?.path)
                mPath = file?.path
                dokumentasi.setImageURI(Uri.fromFile(mFile))
            }
        } catch (e: Exception) {
            // Any failure while reading or compressing the picked image ends here and leaves the
            // previous image in place.
            Toast.makeText(this, "Gambar tidak valid. Silahkan gunakan gambar lainnya.", Toast.LENGTH_LONG).show()
        }

        // Only successful replies reach the request-code dispatch below.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            PLACE_PICKER_REQUEST -> {
                // The picker's reply also writes the chosen address into the map field.
                lat = data?.getDoubleExtra("latitude", 0.0)
                lng = data?.getDoubleExtra("longitude", 0.0)
                lokasiPeta.setText(data?.getStringExtra("location_address"))
            }
        }
    }

    /**
     * Default form after types load. Kegiatan is relabelled "Judul", matching the "judul" key in
     * sendKegiatan.
     */
    override fun showInputGiatRutin() {
        resetInput()
        tvJenisGiat.visibility = View.VISIBLE
        spinnerJenis.visibility = View.VISIBLE
        layoutInputKegiatan.visibility = View.VISIBLE
        layoutInputKuatPers.visibility = View.VISIBLE
        layoutInputHasil.visibility = View.VISIBLE
        layoutDokumentasi.visibility = View.VISIBLE
        dokumentasi.setOnClickListener(this)
        kegiatan.hint = "Judul"
        layoutInputKegiatan.hint = "Judul"
    }

    /**
     * Shows the K2YD result layout instead of the general hasil field, and puts focus on sasaran.
     */
    override fun showInputK2YD() {
        resetInput()
        layoutInputSasaran.visibility = View.VISIBLE
        layoutInputKegiatan.visibility = View.VISIBLE
        layoutInputLokasi.visibility = View.VISIBLE
        layoutInputKuatPers.visibility = View.VISIBLE
        layoutInputHasilK2YD.visibility = View.VISIBLE
        layoutDokumentasi.visibility = View.VISIBLE
        dokumentasi.setOnClickListener(this)
        sasaran.requestFocus()
    }

    /**
     * Reuses the hasil field with the hint "Hasil yang dicapai" in place of the default.
     */
    override fun showInputKunjunganT3() {
        resetInput()
        layoutInputKegiatan.visibility = View.VISIBLE
        layoutInputKuatPers.visibility = View.VISIBLE
        layoutInputHasil.visibility = View.VISIBLE
        layoutInputHasil.hint = "Hasil yang dicapai"
        hasil.hint = "Hasil yang dicapai"
        layoutDokumentasi.visibility = View.VISIBLE
        dokumentasi.setOnClickListener(this)
    }

    /**
     * Relabels the kegiatan field as "Bentuk Kegiatan" and shows no hasil input.
     */
    override fun showInputCegahPermasalahanDesa() {
        resetInput()
        layoutInputKegiatan.visibility = View.VISIBLE
        layoutInputKegiatan.hint = "Bentuk Kegiatan"
        kegiatan.hint = "Bentuk kegiatan"
        layoutInputKuatPers.visibility = View.VISIBLE
        layoutDokumentasi.visibility = View.VISIBLE
        dokumentasi.setOnClickListener(this)
        kegiatan.requestFocus()
    }

    /**
     * Shows the jenis-kegiatan text input but not layoutInputKegiatan, even though focus is
     * requested on kegiatan.
     */
    override fun showInputGiatLangkah() {
        resetInput()
        layoutInputJenisKegiatan.visibility = View.VISIBLE
        layoutInputKuatPers.visibility = View.VISIBLE
        layoutInputHasil.visibility = View.VISIBLE
        layoutDokumentasi.visibility = View.VISIBLE
        dokumentasi.setOnClickListener(this)
        kegiatan.requestFocus()
    }

    /**
     * Unlike the other forms, this one leaves layoutDokumentasi hidden and sets no click listener
     * on dokumentasi.
     */
    override fun showInputSatgasMerkuri() {
        resetInput()
        layoutInputDasar.visibility = View.VISIBLE
        layoutInputModOperand.visibility = View.VISIBLE
        layoutInputTskBB.visibility = View.VISIBLE
        layoutInputPerkembangan.visibility = View.VISIBLE
        layoutInputKeterangan.visibility = View.VISIBLE
        dasar.requestFocus()
    }
}
