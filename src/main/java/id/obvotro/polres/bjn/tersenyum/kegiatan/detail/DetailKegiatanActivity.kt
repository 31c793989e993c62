/*
 * Shows one kegiatan's details and its paged comment list, and lets the signed-in user post
 * comments. The id comes from the intent, and the presenter's callbacks fill the table and the
 * comment adapter. The adapter mixes Komentar rows with a null loading placeholder and status
 * strings. Most callbacks expect the last item to be a placeholder or footer and remove it before
 * appending. kegiatan stays null until dataLoaded runs, and that blocks sending and paging until
 * then.
 */
package id.obvotro.polres.bjn.tersenyum.kegiatan.detail

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.LayoutInflaterCompat
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.androidnetworking.error.ANError
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.github.stephenvinouze.advancedrecyclerview.pagination.extensions.appendItems
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.context.IconicsLayoutInflater2
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic
import com.wajahatkarim3.easyvalidation.core.view_ktx.validator
import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.MvpBaseActivity
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.kegiatan.KegiatanItem
import id.obvotro.polres.bjn.tersenyum.kegiatan.list.KegiatanActivity
import id.obvotro.polres.bjn.tersenyum.models.Pagination
import id.obvotro.polres.bjn.tersenyum.models.User
import kotlinx.android.synthetic.main.activity_detail_kegiatan.*

class DetailKegiatanActivity : MvpBaseActivity<DetailKegiatanView, DetailKegiatanPresenter>(), DetailKegiatanView, SwipeRefreshLayout.OnRefreshListener {

    // Null until dataLoaded stores the presenter's result; while it is null, onRefresh reloads
    // with id -1.
    private var kegiatan: KegiatanItem? = null
    // The last comment added locally by the send button, kept so komentarFailedToSend can find it
    // with indexOf and remove it.
    private var komentar: KegiatanItem.Komentar? = null
    private lateinit var mAdapterKomentar: AdapterKomentar
    // Page info from the latest komentarLoaded. It is null before the first page and after
    // onRefresh; then footers say every comment is shown and paging restarts at page 1.
    private var paginationKomentar: Pagination? = null
    // Name of the launching screen from the prevActivity extra, checked by the up button.
    private var prevActivity: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The Iconics factory must be set before super.onCreate, because a LayoutInflater accepts
        // a factory only once. Passing the AppCompat delegate keeps AppCompat widget inflation,
        // and views inflated by setContentView can still render icons.
        LayoutInflaterCompat.setFactory2(layoutInflater, IconicsLayoutInflater2(delegate))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_kegiatan)
        presenter.init()
    }

    override fun createPresenter() = DetailKegiatanPresenter(this)
    override fun init() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        chatSendButton.setImageDrawable(
            IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_paper_plane1)
                .color(Color.BLACK)
                .sizeDp(20)
        )
        chatSendButton.setOnClickListener {
            // The message needs at least five characters; otherwise the error callback shows the
            // reason on the field and nothing is sent.
            val isValid = messageEdit.validator()
                .minLength(5)
                .addErrorCallback {
                    messageEdit.error = it
                }
                .check()

            // A comment needs the kegiatan's id, so none is sent before the detail has loaded.
            if(isValid && kegiatan != null) {
                // add komentar
                recyclerView.post {
                    // Drops the trailing footer string so the new comment lands at the end;
                    // komentarSent or komentarFailedToSend appends a fresh footer later.
                    mAdapterKomentar.removeItem(mAdapterKomentar.itemCount - 1)
                    val user = PrefManager.with(this@DetailKegiatanActivity).userInfo!!
                    // For a bhabin account the display fields come from the nested personil
                    // record; for any other account they come from pemilik itself.
                    val pemilik = if (user.jenisPemilik == "bhabin") user.pemilik.personil!! else user.pemilik
                    // Built with id 0 and the current time as a local copy shown at once; it is
                    // also kept in komentar so it can be removed if sending fails.
                    komentar = KegiatanItem.Komentar(
                        0,
                        kegiatan!!.id.toString(),
                        messageEdit.text.toString(),
                        user.id.toString(),
                        Utils.currentDateTime,
                        User(
                            user.id,
                            user.idPemilik,
                            user.jenisPemilik,
                            pemilik.nama,
                            pemilik.nrp,
                            pemilik.jabatan,
                            pemilik.alamat,
                            pemilik.noTelp,
                            pemilik.foto
                        )
                    )
                    mAdapterKomentar.appendItems(listOf(komentar))
                    // The field is cleared inside the posted block, which runs after the
                    // sendKomentar call below has already read the text, so the sent message is
                    // not empty.
                    messageEdit.text.clear()
                }
                // send komentar
                presenter.sendKomentar(messageEdit.text.toString(), kegiatan!!.id!!)
            }
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Must be assigned before the onNewIntent call at the end of init, because the block that
        // loadKomentar posts appends to this adapter.
        mAdapterKomentar = AdapterKomentar()

        image.setOnClickListener {
            showAlertDialogDetailImage()
        }

        // A single-column staggered grid lays the comments out as a plain vertical list.
        recyclerView.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.adapter = mAdapterKomentar
        // Only the "Tampilkan lebih banyak" footer triggers paging, once the kegiatan has loaded.
        // Comment rows, placeholders and other footers ignore clicks.
        mAdapterKomentar.setOnClick { view, position ->
            // paging komentar
            if (kegiatan != null && mAdapterKomentar.items[position] is String && mAdapterKomentar.items[position] == "Tampilkan lebih banyak") {
                // The footer is removed first, so the null placeholder that loadKomentar appends
                // takes its place at the end. Example: after page 2 of 5 has loaded, page 3 is
                // requested; with no pagination yet, page 1 is requested.
                mAdapterKomentar.removeItem(position)
                loadKomentar(
                    kegiatan!!.id!!,
                    if (paginationKomentar != null) paginationKomentar!!.currentPage + 1 else 1
                )
            }
        }

        // The launching intent goes through the same path as a re-delivered one, so both load the
        // detail and the first comment page the same way.
        onNewIntent(intent)
    }

    // Clears all comment rows and page state, then reloads the detail and comment page 1; before
    // any detail has loaded, the id used is -1.
    override fun onRefresh() {
        paginationKomentar = null
        mAdapterKomentar.items = mutableListOf()
        loadData(kegiatan?.id ?: -1)
        loadKomentar(kegiatan?.id ?: -1, 1)
    }

    // Opens the documentation photo full size in a dialog; the logo is shown while it loads and if
    // loading fails.
    private fun showAlertDialogDetailImage() {
        val mDialogView = (LayoutInflater.from(this@DetailKegiatanActivity)).inflate(
            R.layout.layout_image_full, null
        )
        val mBuilder = AlertDialog.Builder(this@DetailKegiatanActivity)
            .setView(mDialogView)
            .setTitle("")
        val mImage = mDialogView.findViewById<ImageView>(R.id.image)
        Glide.with(this)
            .load(kegiatan?.dokumentasi)
            .error(R.drawable.logo)
            .placeholder(R.drawable.logo)
            .into(mImage)

        val mAlertDialog = mBuilder.create()
        mAlertDialog.show()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Loading starts only when the intent carries id; if that value is not an int, getIntExtra
        // returns -1.
        if (intent!!.hasExtra("id")) {
            val id = intent.getIntExtra("id", -1)
            loadData(id)
            loadKomentar(id, 1)
        }

        if (intent.hasExtra("prevActivity")) {
            prevActivity = intent.getStringExtra("prevActivity")
        }
    }

    // Appends a null item as the loading placeholder before the request, and komentarLoaded or
    // komentarFailedToLoad removes it as the last item. Both sides post to recyclerView, so this
    // append is queued ahead of the callback's block.
    private fun loadKomentar(kegiatanId: Int, page: Int) {
        recyclerView.post {
            mAdapterKomentar.appendItems(listOf(null))
        }
        presenter.loadKomentar(kegiatanId, page)
    }

    // Shows the refresh spinner until dataLoaded or dataFailedLoad turns it off.
    private fun loadData(kegiatanId: Int) {
        swipeRefreshLayout.isRefreshing = true
        presenter.loadData(kegiatanId)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                // When this screen was not opened from the list screen, the list is started first
                // so up lands there; in either case this screen finishes.
                if (prevActivity != "KegiatanActivity")
                    startActivity(Intent(this, KegiatanActivity::class.java))
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun dataLoaded(kegiatan: KegiatanItem) {
        // Clears the table and hides the photo first, so a refresh replaces the rows rather than
        // adding to them. The photo becomes visible again only when dokumentasi is present.
        refreshView()
        this.kegiatan = kegiatan
        swipeRefreshLayout.isRefreshing = false
        jenis.text = kegiatan.jenis!!.jenis
        if (kegiatan.dokumentasi != null) {
            image.visibility = View.VISIBLE
            Glide.with(this)
                .load(kegiatan.dokumentasi)
                .placeholder(R.drawable.logo)
                .error(IconicsDrawable(this).icon(MaterialDesignIconic.Icon.gmi_broken_image).color(Color.BLACK).sizeDp(30))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(image)
        }
        // The listener captures this kegiatan, so the map opens directions for the coordinates of
        // the most recently loaded detail.
        imagePeta.setOnClickListener {
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse(Constant.directions(kegiatan.lat!!, kegiatan.lng!!))
            ))
        }
        Glide.with(this)
            .load(Utils.staticMap(kegiatan.lat!!, kegiatan.lng!!, 13))
            .placeholder(R.drawable.logo)
            .error(IconicsDrawable(this).icon(MaterialDesignIconic.Icon.gmi_broken_image).color(Color.BLACK).sizeDp(30))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imagePeta)

        tableLayout.addView(createRow("JUDUL", kegiatan.judul))
        tableLayout.addView(createRow("JENIS KEGIATAN", kegiatan.jenis!!.jenis))
        tableLayout.addView(createRow("KUAT PERS", "${kegiatan.kuatPers!!} Personil"))
        tableLayout.addView(createRow("WAKTU", Utils.readableDateTime(kegiatan.wKegiatan!!).toString()))
        // HASIL gets a label row with a blank separator and an empty value. The result text
        // follows on its own full-width row, so long text is not squeezed into the value column.
        tableLayout.addView(createRow("HASIL", null, false))
        tableLayout.addView(createFullTextRow(kegiatan.hasil!!))
        namaPersonil.text = kegiatan.user?.nama
        jabatan.text = kegiatan.user?.jabatan
        alamat.text = kegiatan.user?.alamat ?: "-"
        noTelp.text = kegiatan.user?.noTelp ?: "-"
        Glide.with(this)
            .load(kegiatan.user!!.foto)
            .placeholder(R.drawable.pocil)
            .error(R.drawable.pocil)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(imagePersonil)

    }

    // Builds a row with a single TextView holding the whole text, used under a label row for long
    // values.
    fun createFullTextRow(text: String): TableRow {
        val row = TableRow(this)
        row.layoutParams = TableRow.LayoutParams(
            TableRow.LayoutParams.MATCH_PARENT,
            TableRow.LayoutParams.WRAP_CONTENT
        )

        val content = TextView(this)
        content.layoutParams = TableRow.LayoutParams(
            TableRow.LayoutParams.MATCH_PARENT,
            TableRow.LayoutParams.WRAP_CONTENT, 3.0f
        )
        content.setPadding(0, 0, 5, 0)
        content.text = text
        row.addView(content)

        return row
    }

    // Builds a bold label, a colon and a value in a row indented by a 10-pixel left margin.
    fun createHasilK2YDRow(label: String, value: String): TableRow {
        val tr = TableRow(this)
        val trParams = TableRow.LayoutParams(
            TableRow.LayoutParams.MATCH_PARENT,
            TableRow.LayoutParams.WRAP_CONTENT
        )
        trParams.setMargins(10, 0, 0,0);
        tr.layoutParams = trParams

        val labelResc = TextView(this)
        labelResc.setPadding(0, 3, 5, 0)
        labelResc.setTextColor(Color.BLACK)
        labelResc.typeface = Typeface.DEFAULT_BOLD
        labelResc.text = label

        tr.addView(labelResc)

        val doubleDot = TextView(this)
        doubleDot.setPadding(0, 3, 5, 0)
        doubleDot.text = ":"
        tr.addView(doubleDot)

        tr.addView(TextView(this).apply {
            layoutParams = TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT
            )
            setPadding(0, 3, 5, 0)
            text = value
        })

        return tr
    }

    // Default form of createRow, which always draws the colon separator.
    override fun createRow(label: String, value: String?)= createRow(label, value, true)
    fun createRow(label: String, value: String?, titikDua: Boolean): TableRow {
        val row = TableRow(this)
        row.layoutParams = TableRow.LayoutParams(
            TableRow.LayoutParams.MATCH_PARENT,
            TableRow.LayoutParams.WRAP_CONTENT
        )

        val labelResc = TextView(this)
        labelResc.setPadding(0, 5, 0, 5)
        // Label and value both use width 0 with weight 1, so they split the row's leftover width
        // equally after the colon.
        labelResc.layoutParams = TableRow.LayoutParams(
            0,
            TableRow.LayoutParams.WRAP_CONTENT, 1.0f
        )
        labelResc.setTextColor(Color.BLACK)
        labelResc.typeface = Typeface.DEFAULT_BOLD
        labelResc.text = label
        row.addView(labelResc)

        val doubleDot = TextView(this)
        doubleDot.setPadding(0, 5, 0, 5)
        // When titikDua is false, a space takes the place of the colon.
        doubleDot.text = if (!titikDua) " " else ":"
        row.addView(doubleDot)

        val content = TextView(this)
        content.layoutParams = TableRow.LayoutParams(
            0,
            TableRow.LayoutParams.WRAP_CONTENT, 1.0f
        )
        content.setPadding(0, 5, 5, 5)
        content.text = value ?: " "
        row.addView(content)

        return row
    }

    // Restores the footer that was removed when the comment was added; the locally added row
    // stays. With pagination on page 2 of 5 the footer is the load-more text; on page 5 of 5, or
    // with no pagination, it says all comments are shown.
    override fun komentarSent() {
        Toast.makeText(this, "Komentar berhasil ditambah", Toast.LENGTH_LONG).show()
        recyclerView.post {
            mAdapterKomentar.appendItems(
                listOf(
                    if (paginationKomentar != null)
                        if (paginationKomentar!!.currentPage != paginationKomentar!!.totalPages) "Tampilkan lebih banyak"
                        else "Semua komentar telah di tampilkan"
                    else "Semua komentar telah di tampilkan"
                )
            )
        }
    }

    override fun komentarFailedToSend(err: ANError?) {
        recyclerView.post {
            // Finds the locally added comment with indexOf and removes it, then restores the
            // footer the send button removed.
            mAdapterKomentar.removeItem(mAdapterKomentar.items.indexOf<Any?>(komentar))
            mAdapterKomentar.appendItems(
                listOf(
                    if (paginationKomentar != null)
                        if (paginationKomentar!!.currentPage != paginationKomentar!!.totalPages) "Tampilkan lebih banyak"
                        else "Semua komentar telah di tampilkan"
                    else "Semua komentar telah di tampilkan"
                )
            )
        }
    }

    // Runs inside the post, so the placeholder appended by loadKomentar is already the last item
    // when it is removed here.
    override fun komentarLoaded(komentars: List<KegiatanItem.Komentar>, pagination: Pagination) {
        recyclerView.post {
            paginationKomentar = pagination
            mAdapterKomentar.removeItem(mAdapterKomentar.itemCount - 1)
            mAdapterKomentar.appendItems(komentars)
            // Only an empty first page shows the no-comments text; an empty later page still gets
            // the normal footer.
            if (pagination.currentPage == 1 && komentars.isEmpty()) {
                mAdapterKomentar.appendItems(listOf("Belum ada komentar"))
            }
            else {
                mAdapterKomentar.appendItems(
                    listOf(
                        if (paginationKomentar != null)
                            if (paginationKomentar!!.currentPage != paginationKomentar!!.totalPages) "Tampilkan lebih banyak"
                            else "Semua komentar telah di tampilkan"
                        else "Semua komentar telah di tampilkan"
                    )
                )
            }
        }
    }

    // Removes the loading placeholder, shows the error message and restores a footer. The
    // load-more text comes back only when the known page is not the last one.
    override fun komentarFailedToLoad(err: ANError?) {
        recyclerView.post {
            mAdapterKomentar.removeItem(mAdapterKomentar.itemCount - 1)
            Toast.makeText(this@DetailKegiatanActivity, err?.message, Toast.LENGTH_LONG).show()
            mAdapterKomentar.appendItems(
                listOf(
                    if (paginationKomentar != null)
                        if (paginationKomentar!!.currentPage != paginationKomentar!!.totalPages) "Tampilkan lebih banyak"
                        else "Semua komentar telah di tampilkan"
                    else "Semua komentar telah di tampilkan"
                )
            )
        }
    }

    // Stops the spinner and shows the message; the detail and table from an earlier load stay as
    // they were.
    override fun dataFailedLoad(err: String) {
        swipeRefreshLayout.isRefreshing = false
        Toast.makeText(this, err, Toast.LENGTH_LONG).show()
    }

    // Called at the start of dataLoaded to reset the detail table and hide the photo.
    override fun refreshView() {
        tableLayout.removeAllViews()
        image.visibility = View.GONE
    }
}
