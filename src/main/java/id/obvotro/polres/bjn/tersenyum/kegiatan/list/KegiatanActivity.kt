/*
 * Shows a pull-to-refresh, paged list of KegiatanItem through a Mosby presenter. After the layout
 * is set, init() wires the toolbar, FAB and recycler, then asks for page 1. Page requests pass
 * through loadData, and results come back through dataLoaded, dataErrorLoad or noContent. The
 * fields pagination and isNoContent decide whether scrolling asks for more, and onRefresh resets
 * both. Returning from the add screen with RESULT_OK reloads from page 1.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan.list

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.LayoutInflaterCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.stephenvinouze.advancedrecyclerview.pagination.extensions.appendItems
import com.github.stephenvinouze.advancedrecyclerview.pagination.extensions.enablePagination
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.context.IconicsLayoutInflater2

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.MvpBaseActivity
import id.obvotro.polres.bjn.tersenyum.kegiatan.KegiatanItem
import id.obvotro.polres.bjn.tersenyum.kegiatan.detail.DetailKegiatanActivity
import id.obvotro.polres.bjn.tersenyum.kegiatan.tambah.TambahKegiatanActivity
import id.obvotro.polres.bjn.tersenyum.main.MainActivity
import id.obvotro.polres.bjn.tersenyum.models.Pagination

class KegiatanActivity : MvpBaseActivity<KegiatanView, KegiatanPresenter>(),
    KegiatanView, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    private lateinit var mAdapter: KegiatanAdapter
    private var pagination: Pagination? = null
    private var isNoContent = false
    private var prevActivity: String? = null
    private var refresh = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // This must run before super.onCreate, because AppCompat installs its own factory there
        // and an inflater accepts only one factory. Wrapping delegate keeps AppCompat's view
        // inflation.
        LayoutInflaterCompat.setFactory2(layoutInflater, IconicsLayoutInflater2(delegate))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kegiatan)
        // Reuses onNewIntent to read extras from the launching intent.
        onNewIntent(intent)
        presenter.init()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // If the extra is absent, prevActivity keeps its previous value.
        if (intent!!.hasExtra("prevActivity")) {
            prevActivity = intent.getStringExtra("prevActivity")
        }
    }

    override fun createPresenter(): KegiatanPresenter = KegiatanPresenter(this)

    override fun init() {
        this.setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        mAdapter = KegiatanAdapter()
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setColorSchemeColors(ContextCompat.getColor(this, R.color.colorAccent))
        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setImageDrawable(
            IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_camera_retro)
                .color(Color.WHITE)
                .sizeDp(20)
        )
        fab.setOnClickListener(this)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // One span makes the staggered grid a plain vertical list.
        recyclerView.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.adapter = mAdapter
        recyclerView.enablePagination(0, { mAdapter.isLoading }, {
            // The list counts as finished after noContent, or when the last page has arrived. For
            // example, currentPage 3 of totalPages 3 stops requests, while a null pagination never
            // counts as finished.
            isNoContent || (pagination != null && pagination!!.currentPage == pagination!!.totalPages)
        }, {
            // Loads the page after the last one received, or page 1 if none has arrived yet. It is
            // marked as loading at once, so that scrolls before loadData's post ask for nothing more.
            mAdapter.isLoading = true
            if (pagination != null) {
                loadData(pagination!!.currentPage + 1)
            } else {
                loadData(1)
            }
        })
        // The detail screen gets the item id and this screen's name as its origin.
        mAdapter.setOnClick { _, position ->
            val intent = Intent(this, DetailKegiatanActivity::class.java)
            intent.putExtra("id", mAdapter.items[position].id)
            intent.putExtra("prevActivity", "KegiatanActivity")
            startActivity(intent)
        }

        loadData(1)
    }

    private fun loadData(page: Int) {
        // Posting onto the recycler's queue keeps these adapter and spinner changes out of scroll
        // or layout callbacks.
        findViewById<RecyclerView>(R.id.recyclerView).post {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            mAdapter.isLoading = true
            presenter.loadData(page)
        }
    }

    override fun onClick(view: View?) {
        if (view!!.id == R.id.fab) {
            val intent = Intent(this, TambahKegiatanActivity::class.java)
            intent.putExtra("prevActivity", "KegiatanActivity")
            // Request code 200 is the one onActivityResult checks.
            startActivityForResult(intent, 200)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            // Unless opened from MainActivity, Up starts MainActivity before finishing, so it
            // always lands on the main screen.
            if (prevActivity != "MainActivity") {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRefresh() {
        // Clearing both fields makes the finished check false again, so paging restarts at page 1.
        pagination = null
        isNoContent = false
        findViewById<ConstraintLayout>(R.id.layoutNoContent).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        loadData(1)
    }

    override fun dataLoaded(list: ArrayList<KegiatanItem>, pagination: Pagination) {
        findViewById<RecyclerView>(R.id.recyclerView).post {
            this.pagination = pagination
            mAdapter.isLoading = false
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            // Page 1, including after a refresh, replaces all items, while later pages are
            // appended. For example, currentPage 2 appends.
            if (pagination.currentPage == 1) {
                mAdapter.items = list
            } else {
                mAdapter.appendItems(list)
            }
        }
    }

    override fun dataErrorLoad(err: String) {
        findViewById<RecyclerView>(R.id.recyclerView).post {
            mAdapter.isLoading = false
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
        // The toast shows at once, while the loading and spinner reset runs later on the
        // recycler's queue.
        Toast.makeText(this, err, Toast.LENGTH_LONG).show()
        refresh = false
    }

    override fun noContent() {
        findViewById<ConstraintLayout>(R.id.layoutNoContent).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        // This makes the finished check true, stopping page requests until onRefresh clears it.
        isNoContent = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // Reloads the list from page 1 when the add screen returns RESULT_OK.
                200 -> onRefresh()
            }
        }
    }
}
