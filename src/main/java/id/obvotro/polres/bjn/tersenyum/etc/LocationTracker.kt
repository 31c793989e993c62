/*
 * Groups the one-shot tracking service. Each start asks SingleShotLocationProvider for a fix and
 * stops once the callback arrives.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.IBinder
import id.obvotro.polres.bjn.tersenyum.BaseApplication

object LocationTracker {

    /**
     * Started by LocationTrackerJob: takes one location fix, keeps it in BaseApplication for the
     * darurat report, then stops itself.
     */
    class TrackingService : Service() {

        override fun onBind(intent: Intent?): IBinder? = null

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            SingleShotLocationProvider(this, object : SingleShotLocationProvider.LocationCallback {
                override fun onNewLocationAvailable(location: Location?) {
                    // A null fix leaves the previous values, so BaseApplication keeps 0.0 until
                    // some start gets a fix.
                    if (location != null) {
                        BaseApplication.lat = location.latitude
                        BaseApplication.lng = location.longitude
                        BaseApplication.acc = location.accuracy
                    }
                    // stopSelf(startId) stops the service only if no later start has arrived
                    // since, so an overlapping start still gets its own fix.
                    stopSelf(startId)
                }
            })
            // A killed service is not restarted; the next start request runs it again.
            return START_NOT_STICKY
        }
    }
}
