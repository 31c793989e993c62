/*
 * Runs a push-to-talk screen on top of a bound MumbleService. On creation it fills a channel
 * spinner from the list kept in PrefManager. If that list is empty, it first fetches it over HTTP,
 * and only then enables the on/off toggle. Turning the toggle on builds a Server from the stored
 * pemilik and starts ServeConnectTask; the JumbleObserver then joins currentChannel, enables the
 * spinner and keeps the toggle in step with connect and disconnect events. The service is bound in
 * onResume, the observer is registered once the binding arrives and removed in onPause, and
 * holding the PTT image broadcasts a talk status and sets the service's talking state.
 */
package id.obvotro.polres.bjn.tersenyum.mumble

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.morlunk.jumble.IJumbleSession
import com.morlunk.jumble.JumbleService
import com.morlunk.jumble.model.IChannel
import com.morlunk.jumble.model.IUser
import com.morlunk.jumble.model.Server
import com.morlunk.jumble.model.TalkState
import com.morlunk.jumble.util.JumbleException
import com.morlunk.jumble.util.JumbleObserver

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.etc.Constant
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.etc.Utils
import id.obvotro.polres.bjn.tersenyum.models.ChannelsItams
import id.obvotro.polres.bjn.tersenyum.mumble.ipc.TalkBroadcastReceiver
import id.obvotro.polres.bjn.tersenyum.mumble.utils.JumbleServiceProfider
import id.obvotro.polres.bjn.tersenyum.mumble.utils.MumbleTrustStore

import java.security.KeyStore
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import org.angmarch.views.NiceSpinner

/**
 * As the JumbleServiceProfider, the activity hands out mService through getService, which asserts
 * it is non-null, so callers must only use it after onServiceConnected has run.
 */
class HTActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener, JumbleServiceProfider {

    /**
     * Read at the start of onCreate so the keep-screen-on choice can be applied before any view
     * work.
     */
    private var mSettings: MumbleSettings? = null

    /**
     * Channel ids that updateChannels walks as tree roots; updateChannels appends id 0 before each
     * walk.
     */
    private var mRootChannels = ArrayList<Int>()
    /**
     * Only the channel nodes taken from mNodes, in the same depth-first order.
     */
    private var mListChannels = ArrayList<Node>()
    /**
     * Flattened tree built by constructNodes: each channel, then its users, then its sub-channels.
     */
    private var mNodes = ArrayList<Node>()

    /**
     * Id of the channel to join: set to the first stored channel by loadData, changed by spinner
     * selection, and joined in onConnected; 0 when the stored list is empty.
     */
    var currentChannel = 0

    /**
     * Session captured in onConnected and used to join currentChannel.
     */
    var iJumbleSession: IJumbleSession? = null

    private var speaking = ""

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; several members assert it
     * with !!, so they throw a NullPointerException if it is still null.
     */
    var mService: IMumbleService? = null

    /**
     * Also used to reconnect to the same server after the user trusts a certificate in
     * onTLSHandshakeFailed.
     */
    fun connectToServer(lastServer: Server) {
        Log.e("HTGateway", "connectToServer Starting service")

        ServeConnectTask(this).execute(lastServer)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be loaded before the setStayAwake call below, which dereferences it with !!.
        mSettings = MumbleSettings.getInstance(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ht)
        setSupportActionBar(findViewById(R.id.toolbar))
        setStayAwake(mSettings!!.shoudStayAwake)

        findViewById<ToggleButton>(R.id.toggleOnOff).setOnCheckedChangeListener(onBtnOnOffChangeListener)
        // Stays disabled until loadData has a channel list; if the fetch fails, it is never
        // enabled.
        findViewById<ToggleButton>(R.id.toggleOnOff).isEnabled = false

        // Enabled in onConnected and disabled again in onDisconnected, because a selection joins
        // the channel right away.
        findViewById<NiceSpinner>(R.id.spinnerRoom).isEnabled = false
        findViewById<NiceSpinner>(R.id.spinnerRoom).setTintColor(R.color.black)
        findViewById<NiceSpinner>(R.id.spinnerRoom).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    // Spinner positions match the stored list because attachDataSource is fed that
                    // list's names in the same order; for example position 2 picks the third
                    // stored item's channelId.
                    currentChannel = PrefManager.with(this@HTActivity).listChannels[position].channelId

                    // Joins at once only while connected; otherwise the new id waits in
                    // currentChannel until onConnected joins it.
                    if (mService!!.isConnected) {
                        mService?.session?.joinChannel(currentChannel)
                    }

                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }


            }

        // Read once here; the touch listener below keeps using this captured value.
        val pemilik = PrefManager.with(this).pemilik
        findViewById<TextView>(R.id.nama).text = pemilik?.nama
        findViewById<TextView>(R.id.jabatan).text = pemilik?.jabatan
        findViewById<TextView>(R.id.nrp).text = pemilik?.nrp

        findViewById<ImageView>(R.id.btnPtt).setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(view: View?, event: MotionEvent): Boolean {

                // When no pemilik is stored, the pttHt check is skipped and talking goes ahead.
                if(pemilik != null){
                    if(!pemilik.pttHt) {
                        Toast.makeText(this@HTActivity, "Anda tidak memiliki aksess", Toast.LENGTH_SHORT).show()
                        // Returning false declines the gesture, so no later move or release events
                        // reach this listener.
                        return false
                    }
                }

                // Press starts talking, and release or cancel stops it. Returning true keeps the
                // gesture here, so its release or cancel comes back to this listener.
                when(event.action){
                    MotionEvent.ACTION_DOWN -> {
                        // The talk status goes out as a broadcast, and the bound service is also
                        // told directly below when mService is set.
                        Intent(TalkBroadcastReceiver.BROADCAST_TALK)
                            .apply {
                                putExtra(TalkBroadcastReceiver.EXTRA_TALK_STATUS, TalkBroadcastReceiver.TALK_STATUS_ON)
                                sendBroadcast(this)
                            }
                        if(mService != null){
                            (mService!! as MumbleService).setTalkingState(true)

                        }
                    }
                    // Cancel is handled like release, so a gesture taken over by the system still
                    // ends transmission.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            Intent(TalkBroadcastReceiver.BROADCAST_TALK)
                                .apply {
                                    putExtra(TalkBroadcastReceiver.EXTRA_TALK_STATUS, TalkBroadcastReceiver.TALK_STATUS_OFF)
                                    sendBroadcast(this)
                                }
                        if(mService != null){
                            (mService!! as MumbleService).setTalkingState(false)
                        }
                    }
                }

                return true
            }

        })
        // loadData fills the spinner and enables the toggle; initWave has an empty body.
        loadData()
        initWave()
    }

    /**
     * Prefers the list cached in PrefManager; only when that list is empty does it make a GET
     * request, and it stores the parsed result so later runs skip the network.
     */
    fun loadData(){

        if(PrefManager.with(this).listChannels.isEmpty()) {
            // The Authorization header is built as tokenType, a space, then accessToken, and both
            // token reads assert that a token is stored.
            AndroidNetworking.get(Constant.USER_INFO + "/htchannels")
                .addHeaders(
                    mapOf(
                        "Authorization" to PrefManager.with(this).token!!.tokenType + " " + PrefManager.with(
                            this
                        ).token!!.accessToken,
                        "Accept" to "application/json"

                    )
                )
                .setPriority(Priority.MEDIUM)
                .setTag("Get Channels")
                .build()
                .getAsString(object : StringRequestListener {
                    override fun onResponse(response: String?) {
                        val type = object : TypeToken<List<ChannelsItams>>() {}.type
                        // Gson parses the response as a JSON array of ChannelsItams, and the
                        // parsed list replaces the stored one.
                        PrefManager.with(this@HTActivity).listChannels = Gson().fromJson(response, type)
                        findViewById<NiceSpinner>(R.id.spinnerRoom).attachDataSource(PrefManager.with(this@HTActivity).listChannels.map { it.name }.toList())

                        // Defaults to the first channel; for a stored list of ids [5, 7],
                        // currentChannel becomes 5, and an empty list gives 0.
                        currentChannel = if(PrefManager.with(this@HTActivity).listChannels.isNotEmpty()){
                            PrefManager.with(this@HTActivity).listChannels[0].channelId
                        } else {
                            0
                        }

                        // Enabled only in the success path, so onError leaves the toggle off and
                        // unusable.
                        findViewById<ToggleButton>(R.id.toggleOnOff).isEnabled = true

                        Log.e("HTActivity", PrefManager.with(this@HTActivity).listChannels.toString())

                    }

                    override fun onError(anError: ANError?) {
                        // Failure handling is left entirely to Utils.errorHandler.
                        Utils.errorHandler(this@HTActivity, anError)
                    }
                })

        } else {
            // Same default as the network path, so both paths start on the first stored channel.
            currentChannel = if(PrefManager.with(this).listChannels.isNotEmpty()){
                PrefManager.with(this).listChannels[0].channelId
            } else {
                0
            }

            Log.e("HTActivity", PrefManager.with(this).listChannels.map { it.name }.toList().toString())
            findViewById<NiceSpinner>(R.id.spinnerRoom)
                .attachDataSource(
                    PrefManager.with(this)
                        .listChannels
                        .map { it.name }
                        .toList()
                )
            findViewById<ToggleButton>(R.id.toggleOnOff).isEnabled = true

        }


    }

    /**
     * Talking, whispering and shouting all count as speaking. The speaker's name is compared with
     * pemilik.nrp, the same value passed to Server when connecting, so the local user gets a
     * separate label.
     */
    fun userTalkStateUpdate(user: IUser){
        if (user.talkState == TalkState.TALKING || user.talkState == TalkState.WHISPERING || user.talkState == TalkState.SHOUTING) {

            findViewById<TextView>(R.id.userSs).text =  if(user.name == PrefManager.with(this).pemilik?.nrp){
                "Anda sedang berbicara"
            } else {
                user.name
            }
            findViewById<LottieAnimationView>(R.id.material_loading).visibility = View.VISIBLE
        } else {
            // Any other talk state clears the label and hides the animation.
            findViewById<TextView>(R.id.userSs).text = ""
            findViewById<LottieAnimationView>(R.id.material_loading).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // With flags 0 the bind does not create the service, so onServiceConnected only fires
        // while MumbleService is already running.
        bindService(Intent(this, MumbleService::class.java), mConnection, 0)
    }

    override fun onPause() {
        super.onPause()
        // The observer is removed before unbinding so service callbacks stop touching this paused
        // activity's views, and notifications are turned back on while the screen is hidden.
        if (mService != null) {
            mService?.unregisterObserver(mObserver)
            mService?.setSuppressNotifications(false)
        }
        unbindService(mConnection)
    }

    /**
     * Checked means connect and unchecked means disconnect. Code that sets isChecked from service
     * state detaches this listener first so the change does not loop back into a connect or
     * disconnect.
     */
    private var onBtnOnOffChangeListener: CompoundButton.OnCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
            if (isChecked) {

                // Asserts that a pemilik is stored; connecting without one throws.
                val pemilik = PrefManager.with(this@HTActivity).pemilik!!

                // Server is built from the pemilik fields, and the host comes from the
                // tersenyum.mumble system property when set, otherwise from a fixed fallback.
                val server = Server(
                    1,
                    pemilik.nama,
                    System.getProperty("tersenyum.mumble") ?: "203.0.113.10",
                    64738,
                    pemilik.nrp,
                    "SERVER_PASSWORD"
                )

                connectToServer(server)

            } else {
                // When no service is bound, the safe call makes this do nothing.
                mService?.disconnect()
            }
        }
    }

    /**
     * Registered in onServiceConnected and removed in onPause, so it only receives events while
     * bound and visible.
     */
    private var mObserver: JumbleObserver = object : JumbleObserver() {

        override fun onConnected() {
            super.onConnected()

            Log.e("mObserver", "connected")
            // Detaching the listener while forcing checked stops the change from calling
            // connectToServer a second time.
            findViewById<ToggleButton>(R.id.toggleOnOff).setOnCheckedChangeListener(null)
            findViewById<ToggleButton>(R.id.toggleOnOff).isChecked = true
            findViewById<ToggleButton>(R.id.toggleOnOff).setOnCheckedChangeListener(
                onBtnOnOffChangeListener
            )

            // Joining currentChannel here applies any spinner choice made before the connection
            // finished.
            iJumbleSession = mService?.session

            Log.e("CurrentCHannel", currentChannel.toString())
            iJumbleSession?.joinChannel(currentChannel)

            Log.e("Users", iJumbleSession?.getSessionUser()?.name)

            // The spinner is enabled only now, since its selection handler joins channels on the
            // live session.
            findViewById<NiceSpinner>(R.id.spinnerRoom).isEnabled = true

            setUpVisualization()

            updateConnectionState(getService())
        }

        override fun onConnecting() {
            super.onConnecting()
            Log.e("mObserver", "connecting")
            updateConnectionState(getService())
        }

        override fun onDisconnected(e: JumbleException?) {
            super.onDisconnected(e)
            Log.e("mObserver", "disconnected")
            // Disabled so selections made while offline do not try to join on a dead session.
            findViewById<NiceSpinner>(R.id.spinnerRoom).isEnabled = false

            // Same detach-and-reattach step as onConnected, so setting false does not call
            // disconnect again.
            findViewById<ToggleButton>(R.id.toggleOnOff).setOnCheckedChangeListener(null)
            findViewById<ToggleButton>(R.id.toggleOnOff).isChecked = false
            findViewById<ToggleButton>(R.id.toggleOnOff).setOnCheckedChangeListener(
                onBtnOnOffChangeListener
            )

            updateConnectionState(getService())
        }

        // Offers to trust the server's certificate. Allowing it stores the certificate in the app
        // trust store under the host name and then reconnects to the same targetServer.
        override fun onTLSHandshakeFailed(chain: Array<X509Certificate>?) {
            super.onTLSHandshakeFailed(chain)
            // Read before the dialog so the Allow handler reconnects to the server whose handshake
            // failed; getService asserts the service is bound.
            val server = getService().targetServer
            // Don't proceed with an undefined chain index
            if (chain!!.isEmpty()) {
                return
            }
            try {
                // The first entry of a TLS chain is the server's own certificate, which is the one
                // shown and stored.
                val cert = chain[0]
                val builder = AlertDialog.Builder(this@HTActivity)
                builder.setTitle(R.string.untrusted_certificate)
                try {
                    // The fingerprint is SHA-1 over the certificate's DER encoding, with each byte
                    // shown as two lowercase hex digits joined by colons.
                    val sha1 = MessageDigest.getInstance("SHA-1")
                    val der = cert.encoded
                    sha1.update(der)
                    val digest = sha1.digest()
                    builder.setMessage(
                        getString(
                            R.string.certificate_info,
                            cert.subjectDN.name,
                            cert.notBefore.toString(),
                            cert.notAfter.toString(),
                            // The SHA-1 fingerprint, e.g. "ab:01:..", for the user to check.
                            digest.joinToString(":") { "%02x".format(it) }
                        )
                    )
                } catch (exc: NoSuchAlgorithmException) {
                    exc.printStackTrace()
                    // If SHA-1 is unavailable, the certificate's full text is shown instead of the
                    // formatted summary.
                    builder.setMessage(cert.toString())
                }
                builder.setPositiveButton(R.string.allow) { di, i ->
                    try {
                        val hostName = server.host
                        val trustStore: KeyStore = MumbleTrustStore.getTrustStore(this@HTActivity)

                        // Keyed by host name, so a certificate stored for the same host under that
                        // alias replaces the earlier one.
                        trustStore.setCertificateEntry(hostName, cert)
                        MumbleTrustStore.saveTrustStore(this@HTActivity, trustStore)
                        Toast.makeText(this@HTActivity, "Trust Store Added", Toast.LENGTH_LONG).show()
                        // Runs only after the store is saved, so the new connection attempt can
                        // see the added entry.
                        connectToServer(server)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this@HTActivity, "Trust store failed to add", Toast.LENGTH_LONG).show()
                    }
                }
                // Cancel only closes the dialog; the connection stays failed.
                builder.setNegativeButton("Batal", null)
                builder.show()
            } catch (e: CertificateException) {
                e.printStackTrace()
            }
        }

        override fun onPermissionDenied(reason: String?) {
            super.onPermissionDenied(reason)
        }

        override fun onUserTalkStateUpdated(user: IUser?) {
            super.onUserTalkStateUpdated(user)
            // Asserts a non-null user and hands it to userTalkStateUpdate to refresh the speaker
            // label.
            userTalkStateUpdate(user!!)
        }
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            mService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.e("HTGateway", "mConnection")
            mService = (service as MumbleService.MumbleBinder).service
            // Notifications are suppressed while this screen is bound; onPause turns them back on.
            mService?.setSuppressNotifications(true)
            // Registering here, rather than in onCreate, means the observer only runs once a
            // service reference exists.
            mService?.registerObserver(mObserver)
            mService?.clearChatNotifications()

            // Sync the toggle without triggering a connect/disconnect
            findViewById<ToggleButton>(R.id.toggleOnOff).setOnCheckedChangeListener(null)
            // The toggle shows the service's current state, so a connection that outlived the
            // activity appears as on without reconnecting.
            findViewById<ToggleButton>(R.id.toggleOnOff).isChecked = mService!!.isConnected
            findViewById<ToggleButton>(R.id.toggleOnOff).setOnCheckedChangeListener(
                onBtnOnOffChangeListener
            )

            Log.e("isConnected", mService!!.isConnected.toString())
            updateConnectionState(getService())
        }
    }

    /**
     * Adds or clears the window flag that keeps the screen on while this activity is shown.
     */
    private fun setStayAwake(stayAwake: Boolean) {
        if (stayAwake)
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    /**
     * Kotlin's !! throws a NullPointerException here if the service is not bound.
     */
    override fun getService(): IMumbleService {
        return mService!!
    }

    internal fun updateConnectionState(service: IMumbleService) {
        val connectionState = mService!!.connectionState
        if (connectionState != null) {
            when (connectionState) {
                JumbleService.ConnectionState.CONNECTING -> {
                    val st = service.targetServer
                }
                else -> {
                }
            }
        }
    }

    /**
     * One entry of the flattened channel tree. It holds either a channel or a user, plus its
     * parent and depth.
     */
    class Node() {

        var parent: Node? = null

        var channel: IChannel? = null
        var user: IUser? = null
        var depth: Int = 0
        /**
         * Channel nodes start expanded through their constructor; user nodes keep the default
         * false.
         */
        var expanded: Boolean = false

        val isExpanded: Boolean
            get() = expanded

        /**
         * True if the node is a channel node, false if otherwise
         */
        val isChannel: Boolean
            get() = channel != null

        /**
         * True if the node is a user node, false if otherwise
         */
        val isUser: Boolean
            get() = user != null

        /**
         * Constructs a channel node
         */
        constructor(parent: Node?, depth: Int, channel: IChannel) : this() {
            this.parent = parent
            this.channel = channel
            this.depth = depth
            expanded = true
        }

        /**
         * Constructs a user node
         */
        constructor(parent: Node?, depth: Int, user: IUser) : this() {
            this.parent = parent
            this.user = user
            this.depth = depth
        }

        /**
         * Bit 32 marks channel ids and bit 33 marks user session ids. Channel 5 gives 4294967301
         * and user session 5 gives 8589934597, so the same low number yields different ids.
         */
        val CHANNEL_ID_MASK = 1L shl 32
        val USER_ID_MASK = 1L shl 33

        /**
         * Identifies this node; channel and user ids are kept apart by separate mask bits.
         */
        @get:Throws(RemoteException::class)
        val id: Long?
            get() {
                if (isChannel)
                    return CHANNEL_ID_MASK or channel!!.id.toLong()
                else if (isUser)
                    return USER_ID_MASK or user!!.session.toLong()
                // A node with neither a channel nor a user has no id.
                return null
            }
    }

    /**
     * Adds nodes for a channel, its users and its sub-channels to [nodes].
     */
    fun constructNodes(parent: Node?, channel: IChannel, depth: Int, nodes: ArrayList<Node>) {
        // Builds the list in pre-order. For a root at depth 0 with user U and sub-channel S, the
        // result is [root d0, U d0, S d1], because users share their channel's depth.
        val channelNode: Node = Node(parent, depth, channel)
        nodes.add(channelNode)

        for (_user in channel.users) {
            // Null entries in the user list are skipped rather than given nodes.
            if (_user == null) {
                continue
            }
            val userNode = Node(channelNode, depth, _user)
            nodes.add(userNode)
        }

        for (sub in channel.subchannels) {
            constructNodes(channelNode, sub, depth + 1, nodes)
        }
    }

    /**
     * Rebuilds the channel nodes from the current session.
     */
    fun updateChannels() {
        // Asserts a bound service and returns early when it is not connected.
        if (!mService!!.isConnected)
            return

        val session = mService?.session
        // Cleared first so each call rebuilds the tree from the current session only.
        mNodes.clear()
        mRootChannels.add(0) // Always add root
        for (cid in mRootChannels) {
            Log.e("cid", cid.toString())
            val root = session?.getChannel(cid)
            // Root ids with no matching channel in the session are skipped.
            if (root != null) {
                constructNodes(null, root, 0, mNodes)
            }
        }

        Log.e("Update Channels", mNodes.toString())

        // Only channel nodes go into mListChannels; user nodes are dropped.
        val cList = ArrayList<Node>()
        for (node in mNodes){
            if(node.isChannel){
                cList.add(node)
            }
        }

        mListChannels = cList

        if (mListChannels.isNotEmpty()) {
            // When at least one channel node exists, the spinner is refilled with the stored
            // PrefManager channel names, not with the node list.
            findViewById<NiceSpinner>(R.id.spinnerRoom).attachDataSource(PrefManager.with(this).listChannels.map { it.name }.toList())
        }

    }

    fun setUpVisualization(){
    }

    private fun initWave(){
    }

}
