/*
 * Registers MyJobCreator with the job manager and OneSignal's PushNotificationHandler at app
 * start. The companion holds the last location fix, written by LocationTracker's service and read
 * elsewhere.
 */
package id.obvotro.polres.bjn.tersenyum

import android.app.Application
import com.evernote.android.job.JobManager
import com.onesignal.OneSignal
import id.obvotro.polres.bjn.tersenyum.etc.PushNotificationHandler
import id.obvotro.polres.bjn.tersenyum.jobs.MyJobCreator

class BaseApplication : Application() {

    companion object {
        /** The last location fix; 0.0 means none yet (MainPresenter.checkDarurat). */
        var lat = 0.0
        var lng = 0.0
        /**
         * Accuracy of that fix, copied from Location.accuracy; 0 until a first fix arrives.
         */
        var acc = 0f
    }

    override fun onCreate() {
        super.onCreate()
        JobManager.create(this).addJobCreator(MyJobCreator())
        OneSignal.startInit(this).setNotificationReceivedHandler(PushNotificationHandler(this)).init()
    }
}
