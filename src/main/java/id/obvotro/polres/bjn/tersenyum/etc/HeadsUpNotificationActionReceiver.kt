/*
 * Handles taps on the call heads-up notification. onReceive reads the chosen action and a data
 * bundle from the intent. performClickAction then either opens the video call screen with the
 * bundle tagged accept or incoming, or tags it reject and posts a rejection to the backend.
 * Afterwards onReceive closes system dialogs and stops the ringing service, whose class subclasses
 * can change by overriding service.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import id.obvotro.polres.bjn.tersenyum.vcwebview.VCWebviewActivity as VideoCallActivity
import org.json.JSONObject

/**
 * Heads Up Notification Action Receiver
 *
 *
 * Provides interface to interact with heads up notification
 *
 */
open class HeadsUpNotificationActionReceiver : BroadcastReceiver() {

    /** The ringing service that a response stops. */
    protected open val service: Class<*> = CallHeadsUpNotificationService::class.java

    /**
     * Nothing happens unless the intent carries the DATA bundle; with it, dialogs are closed and
     * the service is stopped even when the action key is missing.
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        if (intent != null)
            if (intent.hasExtra(CallHeadsUpNotificationService.DATA)) {
                val clickAction =
                    intent.getStringExtra(CallHeadsUpNotificationService.CALL_RESPONSE_ACTION_KEY)
                val data = intent.getBundleExtra(CallHeadsUpNotificationService.DATA)
                if (clickAction != null)
                    performClickAction(context, clickAction, data)
                Log.e("Hup Action", if(clickAction!=null) clickAction else "null")
                val iclose = Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                context?.sendBroadcast(iclose)
                // The reject request is asynchronous, so the service is stopped without waiting
                // for the backend reply.
                context?.stopService(Intent(context, service))
            }
    }


    private fun performClickAction(context: Context?, action: String, data: Bundle?) {

        // The activity receives the same bundle, now carrying an action string it can branch on;
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an Activity.
        if (action == CallHeadsUpNotificationService.CALL_RECEIVE_ACTION) {
            data?.putString(CallHeadsUpNotificationService.ACTION, "accept")
            val callActivity =
                Intent(context, VideoCallActivity::class.java)
            callActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            callActivity.putExtra(CallHeadsUpNotificationService.DATA, data)
            context?.startActivity(callActivity)

        }
        if (action == CallHeadsUpNotificationService.CALL_INCOMING_ACTION) {
            data?.putString(CallHeadsUpNotificationService.ACTION, "incoming")
            val callActivity =
                Intent(context, VideoCallActivity::class.java)
            callActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            callActivity.putExtra(CallHeadsUpNotificationService.DATA, data)
            context?.startActivity(callActivity)

        }


        if (action == CallHeadsUpNotificationService.CALL_REJECT_ACTION) {
            data?.putString(CallHeadsUpNotificationService.ACTION, "reject")
            // A null bundle gives -1, while a bundle without id_user gives Bundle.getInt's default
            // of 0.
            val id = data?.getInt("id_user") ?: -1

            // The header joins the stored token type and access token with a space; context must
            // be non-null here or the !! throws.
            AndroidNetworking.post(Constant.BASE_API + "/personil/reject-call")
                .addHeaders(
                    "Authorization", "${PrefManager.with(context!!).token?.tokenType} ${
                        PrefManager.with(
                            context
                        ).token?.accessToken
                    }"
                )
                .addBodyParameter("id_user", id.toString())
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {

                    }

                    override fun onError(anError: ANError?) {
                    }


                })
        }


    }
}
