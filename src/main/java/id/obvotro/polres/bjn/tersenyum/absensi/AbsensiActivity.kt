/*
 * Shows the signed-in user's absensi list one page at a time. onCreate wires the list's pagination
 * and loads page 1. loadData fetches a page on a network thread and hands the result to dataLoaded
 * or noContent on the main thread. The fields pagination, isNoContent and mAdapter.isLoading are
 * shared by the pagination callbacks, those handlers and onRefresh, which resets them before
 * reloading page 1. A face-photo screen returning RESULT_OK also triggers that refresh.
 */
package id.obvotro.polres.bjn.tersenyum.absensi

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.github.stephenvinouze.advancedrecyclerview.pagination.extensions.appendItems
import com.github.stephenvinouze.advancedrecyclerview.pagination.extensions.enablePagination
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.models.Pagination

import kotlinx.android.synthetic.main.activity_list_base.*

import okhttp3.Response

import org.json.JSONObject

import java.util.ArrayList

/**
 * The user's absensi history, newest first, from where a new absensi of each kind is started.
 */
class AbsensiActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set after a 204 answer and cleared only by onRefresh; while true, hasAllItems is true, so no
     * further page is requested.
     */
    private var isNoContent = false
    private lateinit var mAdapter: AbsensiAdapter
    /**
     * Meta of the last page received; null before the first answer and after a refresh, so the
     * next onLoad asks for page 1.
     */
    private var pagination: Pagination? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_base)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        mAdapter = AbsensiAdapter()

        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent))

        fab.setImageDrawable(IconicsDrawable(this).icon(FontAwesome.Icon.faw_camera_retro).color(Color.WHITE).sizeDp(20))
        fab.setOnClickListener { chooseAbsensi() }

        recyclerView.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.adapter = mAdapter
        // onLoad sets isLoading before the request, so the isLoading lambda blocks a second load
        // until dataLoaded or onError clears it. hasAllItems is true on the last page, e.g.
        // currentPage 3 of totalPages 3, and false while no meta has arrived.
        recyclerView.enablePagination(
            isLoading = { mAdapter.isLoading },
            hasAllItems = { isNoContent || pagination?.let { it.currentPage == it.totalPages } ?: false },
            onLoad = {
                mAdapter.isLoading = true
                loadData(if (pagination == null) 1 else pagination!!.currentPage + 1)
            }
        )
        // The first page is requested directly, not through onLoad, so isLoading stays false for
        // it.
        loadData(1)
    }

    /**
     * Dinas luar and dinas rumah take a face photo (NewAbsensiActivity), dinas kantor shows the QR
     * code (ProsessAbsensiActivity).
     */
    private fun chooseAbsensi() {
        AlertDialog.Builder(this)
            .setTitle("Absensi")
            .setItems(arrayOf("Dinas Luar", "Dinas Rumah (WFH)", "Dinas Kantor (QR)")) { _, which ->
                when (which) {
                    // Request code 200 is what onActivityResult checks before refreshing. The QR
                    // choice below is started without a result, so returning from it does not
                    // reload the list.
                    0 -> startActivityForResult(Intent(this, NewAbsensiActivity::class.java).putExtra("status", "wfh"), 200)
                    1 -> startActivityForResult(Intent(this, NewAbsensiActivity::class.java).putExtra("status", "wfho"), 200)
                    else -> startActivity(Intent(this, ProsessAbsensiActivity::class.java))
                }
            }
            .show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Needs a stored token: the !! on PrefManager's token throws when nobody is signed in. The
     * listener runs off the main thread, so each UI change is posted through RxScheduler.runOnUi.
     */
    fun loadData(page: Int) {
        AndroidNetworking.get("${Constant.BASE_API}/absensi")
            .addHeaders(
                mapOf(
                    "Authorization" to "${PrefManager.with(this).token!!.tokenType} ${PrefManager.with(this).token!!.accessToken}",
                    "Accept" to "application/json"
                )
            )
            .addQueryParameter("page", page.toString())
            .setPriority(Priority.MEDIUM)
            .setTag("LoadDataAbsensi")
            .build()
            .getAsOkHttpResponse(object : OkHttpResponseListener {
                override fun onResponse(response: Response?) {
                    // A 204 answer shows the empty state whatever page was asked for.
                    if (response != null && response.code() == 204) {
                        RxScheduler.runOnUi { noContent() }
                    } else {
                        // Any other answer must be JSON with a "data" array and a "meta" object
                        // holding "pagination". Both are parsed here, before switching to the main
                        // thread.
                        val json = JSONObject(response?.body()?.string())
                        val type = object : TypeToken<ArrayList<AbsensiItem>>() {}.type
                        val data: ArrayList<AbsensiItem> = Gson().fromJson(json.getString("data"), type)
                        val pagination = Gson().fromJson(json.getJSONObject("meta").getString("pagination"), Pagination::class.java)
                        RxScheduler.runOnUi { dataLoaded(data, pagination) }
                    }
                }

                // Clearing both flags stops the spinner and lets pagination ask for the page again
                // on the next scroll.
                override fun onError(anError: ANError?) {
                    RxScheduler.runOnUi {
                        Utils.errorHandler(this@AbsensiActivity, anError)
                        mAdapter.isLoading = false
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
            })
    }

    fun dataLoaded(list: ArrayList<AbsensiItem>, pagination: Pagination) {
        // The stored meta gives the next page number (currentPage + 1) and the end test used by
        // hasAllItems.
        this.pagination = pagination
        mAdapter.isLoading = false
        swipeRefreshLayout.isRefreshing = false
        // Page 1 replaces the list, so a refresh does not duplicate rows.
        if (pagination.currentPage == 1) mAdapter.items = list else mAdapter.appendItems(list)
    }

    /**
     * Hides the list and shows the placeholder text. isNoContent then stops pagination until a
     * refresh.
     */
    fun noContent() {
        swipeRefreshLayout.isRefreshing = false
        layoutNoContent.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        textNoContent.text = "Belum ada absensi"
        isNoContent = true
    }

    /**
     * The state is reset before reloading, so hasAllItems is false again and the page 1 answer
     * replaces the adapter's items.
     */
    override fun onRefresh() {
        pagination = null
        isNoContent = false
        layoutNoContent.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        loadData(1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == RESULT_OK) onRefresh()
    }
}
