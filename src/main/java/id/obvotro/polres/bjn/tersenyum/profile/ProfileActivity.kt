/*
 * Shows the stored owner's name, number and avatar, builds a menu list, and handles photo changes,
 * menu navigation and logout. onCreate reads the "prevActivity" extra through onNewIntent and then
 * calls presenter.init(); the init callback sets up the toolbar, the image picker button, the
 * adapter and its click dispatch, then loads the avatar and asks the presenter for menus, which
 * arrive in initMenu. A picked image is passed to presenter.updateProfile, and updateProfilSuccess
 * or updateProfileFailure hides the progress bar again. Logout clears the stored session values,
 * cancels the tracking job and opens LoginActivity in a new, cleared task.
 */
package id.obvotro.polres.bjn.tersenyum.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.evernote.android.job.JobManager
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.MvpBaseActivity
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.login.LoginActivity
import id.obvotro.polres.bjn.tersenyum.main.MainActivity

import kotlinx.android.synthetic.main.activity_profile.*

import java.io.File

class ProfileActivity : MvpBaseActivity<ProfileView, ProfilePresenter>(), ProfileView {

    /**
     * Stays null unless the launching intent carries "prevActivity"; up navigation compares it
     * with "MainActivity".
     */
    private var prevActivity: String? = null
    private var mPath: String? = null
    private var mFile: File? = null

    lateinit var mAdapter: AdapterMenuProfil

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // The launch intent goes through onNewIntent so the extra is read the same way on first
        // launch and on later deliveries.
        onNewIntent(intent)

        presenter.init()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A null intent throws instead of being ignored.
        val args = intent ?: throw NullPointerException()
        if (args.hasExtra("prevActivity"))
            prevActivity = args.getStringExtra("prevActivity")
    }

    override fun createPresenter(): ProfilePresenter = ProfilePresenter(this)

    override fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val pemilik = PrefManager.with(this@ProfileActivity).pemilik

        nama.text = pemilik?.nama
        nrp.text = pemilik?.nrp

        btnProfile.setOnClickListener {
            ImagePicker.create(this@ProfileActivity)
                .includeVideo(false) // include video
                .single()
                .start()
        }

        // init recycler view
        mAdapter = AdapterMenuProfil()
        recyclerView.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.adapter = mAdapter
        // version
        versi.text = "v0.0.2"

        // Dispatch uses each item's id, not its list position, so reordering menus keeps actions
        // intact; ids other than 1 to 4 do nothing.
        mAdapter.setOnClick { _, i ->
            val item = mAdapter.items[i]
            when (item.id) {
                1 -> {
                    // ubah profil
                    presenter.showUbahProfileView()
                }
                2 -> {
                    // notifikasi
                    presenter.showNotifikasiView()
                }
                // Logout runs only from the "Ya" button; "Batal" just dismisses the dialog.
                3 -> {
                    // keluar
                    val dialog = AlertDialog.Builder(this@ProfileActivity)
                        .setTitle("Peringatan")
                        .setIcon(IconicsDrawable(this@ProfileActivity)
                            .icon(FontAwesome.Icon.faw_exclamation_triangle)
                            .color(Color.YELLOW)
                            .sizeDp(24))
                        .setMessage(R.string.warning_logout)
                        .setNegativeButton("Batal"){ it, _ ->
                            it.dismiss()
                        }
                        .setPositiveButton("Ya"){ _, _ ->
                            doLogout()
                        }
                        .create()
                    dialog.show()
                }

                4 -> {
                    // ubah password
                    presenter.showUbahPasswordView()
                }
            }
        }

        // load profile
        loadAva()

        // load menu
        presenter.setUpMenus()
    }

    /**
     * Glide shows the default drawable while loading and again if the stored photo cannot be
     * loaded.
     */
    fun loadAva(){
        Glide.with(this@ProfileActivity)
            .load(PrefManager.with(this@ProfileActivity).pemilik?.foto)
            .placeholder(R.drawable.pocil)
            .error(R.drawable.pocil)
            .into(imgProfile)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // With prevActivity null or any other value, MainActivity is started before
                // finishing, so up never leaves the user outside the app; from MainActivity,
                // finishing alone returns there.
                if (prevActivity != "MainActivity")
                    startActivity(Intent(this@ProfileActivity, MainActivity::class.java))
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick returns here without touching the current avatar.
        if (resultCode != Activity.RESULT_OK) return
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val image = ImagePicker.getFirstImageOrNull(data)
            mPath = image.path
            mFile = File(image.path)
            // The bar stays visible until one of the update callbacks hides it.
            progressProfile.visibility = View.VISIBLE
            presenter.updateProfile(mFile)
            return
        }
    }

    /**
     * The presenter is told first, while the token and user info are still stored.
     */
    fun doLogout() {
        presenter.doLogout()
        val ctx = this@ProfileActivity
        PrefManager.with(ctx).userInfo = null
        PrefManager.with(ctx).token = null
        PrefManager.with(ctx).listChannels = listOf()
        PrefManager.with(ctx).listDinas = listOf()
        // The stored id is reset to -1 only when cancel reports that a job was cancelled;
        // otherwise the old id is kept.
        if (JobManager.instance().cancel(PrefManager.with(ctx).jobIdTracking)) {
            PrefManager.with(ctx).jobIdTracking = -1
        }

        // go to login
        val intent = Intent(ctx, LoginActivity::class.java).apply {
            // Together these flags clear the back stack, so back from the login screen cannot
            // return to this profile.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
        finish()
    }

    override fun updateProfilSuccess() {
        Toast.makeText(this@ProfileActivity, "Foto profil berhasil di ubah", Toast.LENGTH_LONG).show()
        progressProfile.visibility = View.GONE
        // Lets a caller that started this activity for a result know the photo changed.
        setResult(Activity.RESULT_OK)
    }

    override fun updateProfileFailure(err: String) {
        Toast.makeText(this@ProfileActivity, err, Toast.LENGTH_LONG).show()
        // On failure the avatar falls back to the default drawable.
        imgProfile.setImageResource(R.drawable.pocil)
        progressProfile.visibility = View.GONE
    }

    override fun initMenu(list: List<AdapterMenuProfil.ItemMenuProfil>) {
        // View.post runs the update on the UI thread after pending layout, whichever thread
        // delivered the list.
        recyclerView.post { mAdapter.setItems(list.toMutableList()) }
    }
}
