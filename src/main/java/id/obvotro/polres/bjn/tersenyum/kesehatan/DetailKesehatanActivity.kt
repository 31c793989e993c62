/*
 * Shows one health report with its symptom checkboxes, photo and timestamp, and below it a comment
 * thread that can be refreshed and added to. A report arrives either as JSON in the intent's data
 * extra or is fetched by its id extra. Both routes end in bindData, which fills the views,
 * rebuilds the comment adapter and starts loadKomentar. Comment responses pass through
 * updateKomentar, which keeps the komentar list as comment rows followed by one footer string.
 * kirimKomentar shows a new comment before the server answers and restores the footer afterwards.
 */
package id.obvotro.polres.bjn.tersenyum.kesehatan

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.LayoutInflaterCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.github.stephenvinouze.advancedrecyclerview.pagination.extensions.appendItems
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mikepenz.iconics.context.IconicsLayoutInflater2
import com.mikepenz.iconics.view.IconicsButton

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.kegiatan.KegiatanItem
import id.obvotro.polres.bjn.tersenyum.kegiatan.detail.AdapterKomentar
import id.obvotro.polres.bjn.tersenyum.models.Pagination
import id.obvotro.polres.bjn.tersenyum.models.User
import id.obvotro.polres.bjn.tersenyum.models.UserInfo

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

/**
 * Every request sends the saved token as tokenType, a space, then accessToken; if no token is
 * stored, string concatenation turns both parts into the text null.
 */
class DetailKesehatanActivity: AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * The report on screen; loadData replaces it, and the comment URLs read its id.
     */
    var kesehatan : KesehatanItem? = null
    /**
     * Recreated on every bindData call, so rows appended to an older adapter are dropped when the
     * report rebinds.
     */
    var adapterKomentar: AdapterKomentar? = null
    /**
     * Paging meta from the latest comment response, null before the first one and after a refresh;
     * footerKomentar and updateKomentar read it to choose the footer text.
     */
    var pagination: Pagination? = null
    /**
     * Comment objects, then one footer string as the last element; loadKomentar strips that string
     * before fetching.
     */
    var komentar = arrayListOf<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The Iconics factory must be set before super.onCreate, because AppCompat installs its
        // own inflater factory there and a LayoutInflater accepts only one.
        LayoutInflaterCompat.setFactory2(layoutInflater, IconicsLayoutInflater2(delegate))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_kesehatan)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(this)

        // The launch intent takes the same path as later intents, so the data and id extras are
        // handled in one place.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        super.onNewIntent(intent)
        // A data extra wins over an id extra; with neither, nothing loads and the views stay
        // unfilled.
        if(intent!!.hasExtra("data")) {
            this.kesehatan = Gson().fromJson(intent.getStringExtra("data"),KesehatanItem::class.java)
            bindData()
        }else {
            if(intent!!.hasExtra("id")) {
                loadData(intent!!.getIntExtra("id",-1))
            }
        }
    }

    override fun onRefresh() {
        // Page state from the old list is dropped until the next comment response sets it again.
        pagination = null
        // With no report yet, the id falls back to -1 and is still sent.
        loadData(kesehatan?.id ?: -1)
        loadKomentar()
    }

    fun loadData(id : Int){
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The spinner stays on until one of the two callbacks turns it off.
        swipeRefreshLayout.setRefreshing(true)
        AndroidNetworking.get(Constant.BASE_API + "/laporan-kesehatan/" + id)
            .addHeaders("Authorization", PrefManager.with(this).token?.tokenType + " " + PrefManager.with(this).token?.accessToken)
            .addHeaders("Accept","application/json")
            .build().getAsString(object : StringRequestListener {
                override fun onResponse(response: String?) {
                    runOnUiThread {
                        // The body must be JSON whose data field holds the report; a null response
                        // becomes an empty string, which JSONObject rejects with an exception.
                        val jsnobj = JSONObject(response ?: "")

                        kesehatan = Gson().fromJson(
                            jsnobj.getString("data"), KesehatanItem::class.java
                        )
                        // Besides filling the views, bindData rebuilds the comment adapter and
                        // loads the comments again.
                        bindData()

                        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                        swipeRefreshLayout.setRefreshing(false)
                    }
                }
                override fun onError(anError: ANError?) {
                    Utils.errorHandler(this@DetailKesehatanActivity, anError)
                    val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    swipeRefreshLayout.setRefreshing(false)
                }
            })
    }

    private fun loadKomentar(){
        // Removes the footer string so the fetched comments are appended without it; right after
        // bindData the list is empty and this step is skipped.
        if(komentar.isNotEmpty()){
            komentar.removeAt(komentar.size - 1)
        }
        AndroidNetworking.get(Constant.BASE_API + "/laporan-kesehatan/" + kesehatan?.id  + "/komentar")
            .addHeaders("Authorization", PrefManager.with(this).token?.tokenType + " " + PrefManager.with(this).token?.accessToken)
            .addHeaders("Accept","application/json")
            .setPriority(Priority.MEDIUM)
            .build().getAsString(object : StringRequestListener {
                override fun onResponse(response: String?) {
                    val jsnobj = JSONObject(response ?: "")

                    // The TypeToken keeps the element type, so Gson builds Komentar objects rather
                    // than generic maps.
                    val data = Gson().fromJson<List<KegiatanItem.Komentar>>(
                        jsnobj.getString("data"),
                        object : TypeToken<List<KegiatanItem.Komentar>>() {}.type
                    )
                    // Pagination sits inside meta and is stored before updateKomentar reads it.
                    pagination = Gson().fromJson(
                        jsnobj.getJSONObject("meta").getString("pagination"),
                        Pagination::class.java
                    )

                    updateKomentar(data)
                }
                override fun onError(anError: ANError?) {
                    Utils.errorHandler(this@DetailKesehatanActivity, anError)
                }
            })
    }

    fun bindData() {
        if(kesehatan == null) return

        findViewById<TextView>(R.id.keterangan).text = kesehatan?.keluhanLain
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val output = SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault())
        // createdAt must match yyyy-MM-dd HH:mm:ss and is shown as day, full month name in the
        // device language, year, hours and minutes; an empty or differently shaped value makes
        // parse throw.
        findViewById<TextView>(R.id.waktu).text = output.format(sdf.parse(kesehatan?.createdAt ?: "")!!)
        findViewById<ImageView>(R.id.image).setOnClickListener {
            Utils.showImage(this, kesehatan?.foto ?: "")
        }
        // RoundedCorners(30) rounds the photo's corners with a 30-pixel radius.
        Glide.with(this)
            .load(kesehatan?.foto)
            .transform(RoundedCorners(30))
            .into(findViewById<ImageView>(R.id.image))
        //do konten here
        findViewById<CheckBox>(R.id.demam).isChecked = kesehatan?.demamPanas == 1
        // As with demam, each box is checked only when its flag equals 1; 0, any other number or
        // null leaves it unchecked.
        findViewById<CheckBox>(R.id.batuk).isChecked = kesehatan?.batuk == 1
        findViewById<CheckBox>(R.id.sakitTenggorokan).isChecked = kesehatan?.sakitTenggorokan == 1
        findViewById<CheckBox>(R.id.diare).isChecked = kesehatan?.diare == 1
        findViewById<CheckBox>(R.id.sulitNafas).isChecked = kesehatan?.sulitNafas == 1
        findViewById<CheckBox>(R.id.bersin).isChecked = kesehatan?.bersin == 1

        //do Komentar here
        findViewById<IconicsButton>(R.id.chatSendButton).setOnClickListener { kirimKomentar() }
        // The list is emptied before setUpKomentar, so page one starts clean.
        komentar.clear()
        setUpKomentar()
    }

    private fun kirimKomentar(){
        // Messages shorter than 8 characters stop here with an error on the field: 7 characters
        // are rejected and 8 pass.
        if(findViewById<EditText>(R.id.pesan).text.toString().length < 8){
            findViewById<EditText>(R.id.pesan).error = "Pesan minimal 8 karakter"
            return
        }else{
            findViewById<EditText>(R.id.pesan).error = null
        }

        val userInfo: UserInfo? = PrefManager.with(this).userInfo

        // The adapter's last row is the footer, removed so the new comment lands after the
        // existing ones.
        if(adapterKomentar?.items?.size ?: 0 > 0) adapterKomentar?.removeItem(adapterKomentar?.items!!.size - 1)
        // The comment shows at once with id -1 and placeholder values, built from the stored user
        // info with fallbacks for missing fields; it goes into the adapter only, not into
        // komentar.
        adapterKomentar?.appendItems(
            listOf(
                KegiatanItem.Komentar(
                    -1,
                    "-1",
                    findViewById<EditText>(R.id.pesan).text.toString(),
                    userInfo?.id.toString(),
                    Utils.currentDateTime,
                    User(
                        userInfo?.id ?: 0,
                        userInfo?.idPemilik ?: -1,
                        userInfo?.jenisPemilik ?: "personil",
                        userInfo?.pemilik?.nama,
                        userInfo?.pemilik?.nrp,
                        userInfo?.pemilik?.jabatan,
                        userInfo?.pemilik?.alamat,
                        userInfo?.pemilik?.noTelp,
                        userInfo?.pemilik?.foto
                    )
                )
            )
        )

        // The message is read into the body here, before the field is cleared below.
        AndroidNetworking.post(Constant.BASE_API + "/laporan-kesehatan/" + kesehatan?.id  + "/komentar")
            .addBodyParameter("komentar", findViewById<EditText>(R.id.pesan).text.toString())
            .addHeaders("Authorization", PrefManager.with(this).token?.tokenType + " " + PrefManager.with(this).token?.accessToken)
            .addHeaders("Accept","application/json")
            .setPriority(Priority.MEDIUM)
            .build().getAsString(object : StringRequestListener {
                override fun onResponse(response: String?) {
                    Toast.makeText(this@DetailKesehatanActivity, "Komentar berhasil ditambah", Toast.LENGTH_LONG).show()
                    // Re-adds the footer after the new row.
                    adapterKomentar?.appendItems(listOf(footerKomentar()))
                }
                override fun onError(anError: ANError?) {
                    Toast.makeText(this@DetailKesehatanActivity, "Komentar gagal ditambah", Toast.LENGTH_LONG).show()
                    // On failure the last row is the unsent comment, so removing it undoes the
                    // early row before the footer returns.
                    adapterKomentar?.removeItem(adapterKomentar?.items!!.size - 1)
                    adapterKomentar?.appendItems(listOf(footerKomentar()))
                }
            })

        // The field is cleared as soon as the request is queued, without waiting for a reply.
        findViewById<EditText>(R.id.pesan).setText("")
    }

    /** The footer that follows the comments. Without pagination from loadKomentar it says all are shown. */
    private fun footerKomentar() = if(pagination?.currentPage == 1 && komentar.isEmpty()) "Belum ada komentar" else if((pagination?.currentPage ?: 0) < (pagination?.totalPages ?: 0)) "Tampilkan lebih banyak komentar" else "Semua komentar telah di tampilkan"

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // finish runs for the toolbar up arrow, and the super result is still returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateKomentar(k : List<KegiatanItem.Komentar>) {
        // Page one replaces the list; any later page is appended to it.
        if(pagination != null && pagination!!.currentPage == 1){
            komentar.clear()
        }
        komentar.addAll(k)
        // With currentPage 1 of 3 and comments received the footer offers more; at page 3 of 3 it
        // says all are shown; page 1 with no comments says there are none yet.
        komentar.add(if(pagination!!.currentPage == 1 && komentar.isEmpty()) "Belum ada komentar" else if(pagination!!.currentPage < pagination!!.totalPages) "Tampilkan lebih banyak komentar" else "Semua komentar telah di tampilkan")
        // The adapter gets a copy, so later changes to komentar reach it only through this
        // assignment.
        adapterKomentar?.items = komentar.toMutableList()
    }

    private fun setUpKomentar(){
        adapterKomentar = AdapterKomentar()
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        // A grid with one span lays the comments out as a single column.
        recyclerView.layoutManager = GridLayoutManager(this,1)
        recyclerView.adapter = adapterKomentar
        // Comments are fetched only after the adapter is attached, so updateKomentar has an
        // adapter to fill.
        loadKomentar()
    }
}
