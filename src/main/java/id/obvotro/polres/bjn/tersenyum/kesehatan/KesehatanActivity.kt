/*
 * Shows a paged list of KesehatanItem records fetched from Constant.BASE_API plus
 * "/laporan-kesehatan", with pull-to-refresh and a button that opens TambahKesehatanActivity. init
 * wires the views and paging, then requests page 1. loadData sends an authenticated GET and hands
 * the outcome to dataLoaded, noContent or dataErrorLoad. Those three update pagination,
 * isNoContent and mAdapter.isLoading, which the paging callbacks read to decide whether another
 * page is fetched. onRefresh clears that state and starts again from page 1; it also runs when the
 * add screen returns RESULT_OK.
 */
package id.obvotro.polres.bjn.tersenyum.kesehatan

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.LayoutInflaterCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseListener
import com.github.stephenvinouze.advancedrecyclerview.pagination.extensions.appendItems
import com.github.stephenvinouze.advancedrecyclerview.pagination.extensions.enablePagination
import com.google.android.material.floatingactionbutton.FloatingActionButton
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
import id.obvotro.polres.bjn.tersenyum.models.Pagination
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import rx.functions.Action1
import java.util.ArrayList

class KesehatanActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Set from the "prevActivity" extra when the intent carries one; otherwise it keeps its
     * previous value, starting as null.
     */
    private var prevActivity: String? = null

    /**
     * Metadata of the last page received. It is null before the first load and after a refresh, so
     * the next onLoad asks for page (0 + 1) = 1.
     */
    private var pagination: Pagination? = null
    /**
     * Becomes true after a 204 reply, which makes hasAllItems true and stops paging until
     * onRefresh clears it.
     */
    private var isNoContent: Boolean = false

    private lateinit var mAdapter: KesehatanAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // The factory is installed before super.onCreate and setContentView, so the views inflated
        // here pass through the Iconics inflater.
        LayoutInflaterCompat.setFactory2(layoutInflater, IconicsLayoutInflater2(delegate))
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list_base)
        // The launching intent's extras are read through the same path as intents delivered later.
        onNewIntent(intent)

        init()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent!!.hasExtra("prevActivity")) {
            prevActivity = intent.getStringExtra("prevActivity")
        }
    }

    /**
     * Must run after setContentView, because every view is looked up by id. It ends by requesting
     * page 1 directly.
     */
    fun init() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mAdapter = KesehatanAdapter()

        (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)).setOnRefreshListener(this)
        (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)).setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent))
        (findViewById<FloatingActionButton>(R.id.fab)).visibility = View.VISIBLE
        (findViewById<FloatingActionButton>(R.id.fab)).setImageDrawable(
                IconicsDrawable(this)
                        .icon(FontAwesome.Icon.faw_camera_retro)
                        .color(Color.WHITE)
                        .sizeDp(20))
        (findViewById<FloatingActionButton>(R.id.fab)).setOnClickListener(this)

        (findViewById<RecyclerView>(R.id.recyclerView)).setLayoutManager(StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL))
        (findViewById<RecyclerView>(R.id.recyclerView)).setAdapter(mAdapter)

        (findViewById<RecyclerView>(R.id.recyclerView)).enablePagination(
                isLoading = { mAdapter.isLoading },
                hasAllItems = { isNoContent || (pagination != null && pagination!!.currentPage == pagination!!.totalPages) },
                onLoad = {
                    // Marked as loading first, so that further scrolls wait for this page.
                    mAdapter.isLoading = true
                    loadData((pagination?.currentPage ?: 0) + 1)
                }
        )

        // The id of the tapped row is passed to the detail screen.
        mAdapter.setOnClick { _, i ->
            val intent = Intent(this, DetailKesehatanActivity::class.java)
            // i is the adapter position from the click callback, used as an index into the
            // adapter's current items.
            intent.putExtra("id", mAdapter.items[i].id)
            intent.putExtra("prevActivity", "KegiatanActivity")
            startActivity(intent)
        }

        Log.e("Kesehatan Activity", "Loading data")
        loadData(1)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * page is 1-based and is sent as the "page" query parameter. The Authorization header joins
     * the stored token type and access token with a space; for example, "Bearer" and "abc" give
     * "Bearer abc".
     */
    fun loadData(page: Int) {
        AndroidNetworking.get(Constant.BASE_API + "/laporan-kesehatan" )
                .addHeaders(mapOf(
                        "Authorization" to "${PrefManager.with(this).token!!.tokenType + " " + PrefManager.with(this).token!!.accessToken}",
                        "Accept" to "application/json"
                ))
                .addQueryParameter("page", "$page")
                .setPriority(Priority.MEDIUM)
                .setTag("LoadDataKegiatan")
                .build()
                .getAsOkHttpResponse(object : OkHttpResponseListener {

                    override fun onResponse(response: Response?) {
                        // Both the success and error paths update views and the adapter only
                        // inside RxScheduler.runOnUi.
                        RxScheduler.runOnUi(
                                action = Action1 {
                                    // A 204 is not parsed. It is shown as the empty state,
                                    // whichever page was requested.
                                    if (response?.code() == 204) {
                                        noContent()
                                    } else try {
                                        // The body can be read only once. A "data" array and a
                                        // "meta.pagination" object are expected; a body without
                                        // them is reported as a failed load.
                                        val json = JSONObject(response?.body()?.string())
                                        val type = object : TypeToken<ArrayList<KesehatanItem>>() {}.type
                                        // "data" is read as a JSON string and turned into a list
                                        // of KesehatanItem by Gson.
                                        val list: ArrayList<KesehatanItem> = Gson().fromJson(json.getString("data"), type)
                                        // currentPage and totalPages from meta.pagination are what
                                        // hasAllItems compares to stop paging.
                                        val pagi: Pagination = Gson().fromJson(json.getJSONObject("meta").getString("pagination"), Pagination::class.java)
                                        dataLoaded(list, pagi)
                                    } catch (e: JSONException) {
                                        // After the message, the same cleanup as a network error
                                        // runs, so loading can be tried again.
                                        Toast.makeText(this@KesehatanActivity, "Terjadi kesalahan", Toast.LENGTH_LONG).show()
                                        dataErrorLoad()
                                    }
                                }
                        )
                    }

                    override fun onError(anError: ANError?) {
                        RxScheduler.runOnUi(
                                action = Action1 {
                                    // Utils.errorHandler reports the failure. dataErrorLoad then
                                    // clears the loading flags, so a later scroll or swipe can
                                    // retry.
                                    Utils.errorHandler(this@KesehatanActivity, anError)
                                    dataErrorLoad()
                                }
                        )
                    }
                })
    }

    /**
     * currentPage 1 replaces the list, which covers the first load and every refresh; later pages
     * are appended. For example, page 2 of 3 is appended and paging continues, while page 3 of 3
     * makes hasAllItems true.
     */
    fun dataLoaded(list: ArrayList<KesehatanItem>, pagination: Pagination) {
        this.pagination = pagination
        mAdapter.isLoading = false
        (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)).isRefreshing = false
        if (pagination.currentPage == 1) mAdapter.items = list
        else mAdapter.appendItems(list)
    }

    /**
     * The flags are cleared in a Runnable posted to the RecyclerView, so they change on a later UI
     * pass rather than at once.
     */
    fun dataErrorLoad() {
        (findViewById<RecyclerView>(R.id.recyclerView)).post(Runnable {
            mAdapter.isLoading = false
            (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)).isRefreshing = false
        })
        refresh = false
    }

    /**
     * Swaps the list for the empty-state message and stops the refresh spinner. isNoContent keeps
     * the paging callback from loading more.
     */
    fun noContent() {
        (findViewById<ConstraintLayout>(R.id.layoutNoContent)).visibility = View.VISIBLE
        (findViewById<RecyclerView>(R.id.recyclerView)).visibility = View.GONE
        (findViewById<TextView>(R.id.textNoContent)).text = "Belum ada laporan kesehatan"
        // Clearing the flag here lets a later refresh or load start.
        mAdapter.isLoading = false
        (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)).isRefreshing = false
        isNoContent = true
    }

    private var refresh: Boolean = false
    /**
     * Resets paging and shows the list again. The page 1 reply then replaces the items in
     * dataLoaded, or shows the empty state again on a 204.
     */
    override fun onRefresh() {
        pagination = null
        isNoContent = false
        (findViewById<ConstraintLayout>(R.id.layoutNoContent)).visibility = View.GONE
        (findViewById<RecyclerView>(R.id.recyclerView)).visibility = View.VISIBLE
        loadData(1)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.fab -> {
                val intent = Intent(this, TambahKesehatanActivity::class.java)
                intent.putExtra("prevActivity", "KesehatanActivity")
                // Request code 200 is matched in onActivityResult to reload the list.
                startActivityForResult(intent, 200)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for request 200 reloads from page 1; a cancelled add screen leaves the
        // list as it was.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                200 -> onRefresh()
            }
        }
    }
}
