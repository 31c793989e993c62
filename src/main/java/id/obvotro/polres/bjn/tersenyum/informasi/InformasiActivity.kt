/*
 * Shows a paged list of active announcements fetched from the API's pengumuman/aktif endpoint.
 * init sets up the list, its scroll-driven pagination callbacks and the pull-to-refresh handler,
 * then requests page 1. loadData fetches one page using the stored token and parses the reply into
 * items plus a Pagination meta object. dataLoaded replaces or appends the items, noContent
 * switches to an empty-state view on a 204, and dataErrorLoad clears the loading flags. The
 * pagination and isNoContent fields are shared between these callbacks and the hasAllItems check;
 * onRefresh clears both so that loading starts again from page 1.
 */
package id.obvotro.polres.bjn.tersenyum.informasi

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.LayoutInflaterCompat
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
import com.mikepenz.iconics.context.IconicsLayoutInflater2

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.RxScheduler
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.models.InformasiPdfItem
import id.obvotro.polres.bjn.tersenyum.models.Pagination

import kotlinx.android.synthetic.main.activity_list_base.*

import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import rx.functions.Action1

import java.util.ArrayList

class InformasiActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener  {

    override fun onClick(v: View?) {
    }

    /**
     * Set by noContent after a 204 reply, which makes hasAllItems true so no further pages are
     * requested; onRefresh clears it.
     */
    private var isNoContent = false
    private var refresh = false
    private lateinit var mAdapter: InformasiAdapter
    /**
     * Meta of the most recently loaded page; null before the first page arrives or after a
     * refresh, and then the next page requested is 1.
     */
    private var pagination: Pagination? = null
    /**
     * Holds the caller name from the "prevActivity" extra; a later intent without that extra
     * leaves the old value in place.
     */
    private var prevActivity: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate, because a LayoutInflater accepts only one factory and
        // AppCompat installs its own there; passing delegate keeps AppCompat's widget handling
        // while Iconics processes icon attributes.
        LayoutInflaterCompat.setFactory2(layoutInflater, IconicsLayoutInflater2(delegate))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_base)
        // Reuses onNewIntent to read the launching intent's extras, so the first launch and later
        // intents go through the same code.
        onNewIntent(intent)
        init()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent!!.hasExtra("prevActivity"))
            prevActivity = intent.getStringExtra("prevActivity")
    }

    fun init() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        mAdapter = InformasiAdapter()

        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.colorAccent)
        )

        fab.setVisibility(View.GONE)

        fab.setImageDrawable(
            IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_camera_retro)
                .color(
                    Color.WHITE
                )
                .sizeDp(20)
        )
        fab.setOnClickListener(this)

        recyclerView.setLayoutManager(StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL))
        recyclerView.setAdapter(mAdapter)
        // The paginator asks for more only while no load is running and not all items are present;
        // onLoad requests the page after the last loaded one, e.g. currentPage 2 gives
        // loadData(3).
        recyclerView.enablePagination(
            isLoading = { mAdapter.isLoading },
            hasAllItems = {
                isNoContent || if (pagination == null) {
                    false
                } else {
                    // All pages are loaded once the last loaded page equals the total, e.g.
                    // currentPage 3 of totalPages 3 stops further loads.
                    pagination!!.currentPage == pagination!!.totalPages
                }
            },
            onLoad = {
                // Marked as loading first, so that further scrolls wait for this page.
                mAdapter.isLoading = true
                loadData(if (pagination == null) 1 else pagination!!.currentPage + 1)
            }
        )

        // The tapped item is serialized to JSON and handed to the detail screen, which receives
        // the whole item rather than an id.
        mAdapter.onClick = { _, position ->
            var intent = Intent(this, DetailInformasiActivity::class.java)
            intent.putExtra("data", Gson().toJson(mAdapter.items[position]))
            intent.putExtra("prevActivity", "InfromasiActivity")
            startActivity(intent)
        }
        // The first load; because its meta reports page 1, dataLoaded replaces the list instead of
        // appending.
        loadData(1)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow simply closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    fun loadData(page: Int){
        // The Authorization header combines the stored token's type and access token; the !!
        // assertions make a missing stored token throw before any request is sent.
        AndroidNetworking.get(
            "${Constant.BASE_API}/pengumuman/aktif"
        )
                .addHeaders(
                        mapOf(
                                "Authorization" to "${PrefManager.with(this).token!!.tokenType} ${PrefManager.with(this).token!!.accessToken}",
                                "Accept" to "application/json"
                        )
                )
                .addQueryParameter("page", page.toString())
                .setPriority(Priority.MEDIUM)
                .setTag("LoadDataKegiatan")
                .build()
                .getAsOkHttpResponse(object : OkHttpResponseListener {
                    override fun onResponse(response: Response?) {
                        // 204 means the server has no announcements at all
                        if (response != null && response.code() == 204) {
                            noContent()
                        } else try {
                            val content = response?.body()?.string()
                            var json = JSONObject(content)
                            val type = object : TypeToken<ArrayList<InformasiPdfItem>>() {}.type
                            // The reply must carry a "data" array and a "meta" object holding
                            // "pagination". A body that is not JSON or misses a key throws, and the
                            // load is reported as failed.
                            val data: ArrayList<InformasiPdfItem> = Gson().fromJson(json.getString("data"),type)
                            // The pagination object is nested inside "meta" and is parsed
                            // separately from the item list.
                            val pagination = Gson().fromJson(
                                    json.getJSONObject("meta").getString("pagination"),
                                    Pagination::class.java
                            )
                            dataLoaded(data, pagination)
                        } catch (e: JSONException) {
                            Toast.makeText(this@InformasiActivity, "Terjadi kesalahan", Toast.LENGTH_LONG).show()
                            dataErrorLoad()
                        }
                    }

                    override fun onError(anError: ANError?) {
                        // Reports the network error through Utils.errorHandler and then clears the
                        // loading state, both inside RxScheduler.runOnUi.
                        RxScheduler.runOnUi(Action1 {
                            Utils.errorHandler(this@InformasiActivity, anError)
                            dataErrorLoad()
                        })
                    }
                })
    }

    fun dataLoaded(list: ArrayList<InformasiPdfItem>, pagination: Pagination) {
        // Posting to recyclerView runs the update on the UI thread, since the network callback
        // that calls this may not be on it.
        recyclerView.post {
            this.pagination = pagination
            mAdapter.isLoading = false
            swipeRefreshLayout.setRefreshing(false)
            // Page 1, from the first load or a refresh, replaces the list; any later page is
            // appended after the items already shown.
            if (pagination.currentPage == 1) {
                mAdapter.items = list
            } else {
                mAdapter.appendItems(list)
            }
        }
    }

    /**
     * pagination is left unchanged here, so the next scroll-triggered load asks for the same page
     * again.
     */
    fun dataErrorLoad() {
        recyclerView.post {
            mAdapter.isLoading = false
            swipeRefreshLayout.setRefreshing(false)
        }

        this.refresh = false
    }

    /**
     * Shows the empty-state message in place of the list and stops pagination until the next
     * refresh.
     */
    fun noContent() {
        layoutNoContent.setVisibility(View.VISIBLE)
        recyclerView.setVisibility(View.GONE)
        textNoContent.setText("Belum ada informasi")
        mAdapter.isLoading = false
        swipeRefreshLayout.setRefreshing(false)
        isNoContent = true
    }

    /**
     * Pull-to-refresh: resets the paging state, restores the list view and reloads page 1, whose
     * result replaces the current items.
     */
    override fun onRefresh() {
        pagination = null
        isNoContent = false
        layoutNoContent.setVisibility(View.GONE)
        recyclerView.setVisibility(View.VISIBLE)
        loadData(1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK)
            return
        // Only a successful result with request code 200 triggers a full reload; every other
        // result is ignored.
        when (requestCode) {
            200 -> {
                onRefresh()
            }
        }
    }
}
