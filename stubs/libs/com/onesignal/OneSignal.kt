// Replacement of the OneSignal SDK: only the members this app calls, written from its callers. A push service that receives
// nothing from outside here; it keeps the handler the app registers, and handleNotificationReceived hands it a push.
package com.onesignal

import android.content.Context
import org.json.JSONObject

class OSNotificationPayload(val title: String?, val body: String?, val additionalData: JSONObject?)

class OSNotification(val payload: OSNotificationPayload)

object OneSignal {
    fun interface NotificationReceivedHandler {
        fun notificationReceived(notification: OSNotification)
    }

    class Builder internal constructor() {
        private var receivedHandler: NotificationReceivedHandler? = null
        fun setNotificationReceivedHandler(handler: NotificationReceivedHandler) = apply { receivedHandler = handler }
        fun init() { OneSignal.receivedHandler = receivedHandler }
    }

    private var receivedHandler: NotificationReceivedHandler? = null
    var externalUserId: String? = null
        private set
    var subscribed = true
        private set

    @JvmStatic fun startInit(context: Context) = Builder()
    @JvmStatic fun setExternalUserId(id: String) { externalUserId = id }
    @JvmStatic fun setSubscription(enable: Boolean) { subscribed = enable }

    /**
     * Delivers a push {"title", "body", "data": {...}} to the registered handler, as the SDK does when one arrives.
     * Returns false when it is not delivered: unsubscribed device or no handler.
     */
    @JvmStatic fun handleNotificationReceived(push: JSONObject): Boolean {
        val handler = receivedHandler ?: return false
        if (!subscribed) return false
        handler.notificationReceived(OSNotification(OSNotificationPayload(
            push.optString("title").ifEmpty { null }, push.optString("body").ifEmpty { null }, push.optJSONObject("data"))))
        return true
    }
}
