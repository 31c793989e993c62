/*
 * Robolectric tests of the periodic location-tracking job. Each test starts the test backend,
 * grants permissions, zeroes the position kept in BaseApplication and gives the shadow
 * LocationManager an enabled GPS provider with a known last fix. The first test runs the job the
 * way the job service would, picks the TrackingService intent it started from the shadow
 * application's started-service queue, runs that service by hand and reads the fix it left in
 * BaseApplication. The second test checks what the job returns when no one is signed in and when
 * GPS is off, and that it starts no tracking in either case.
 */
package id.obvotro.polres.bjn.tersenyum.jobs

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import id.obvotro.polres.bjn.tersenyum.Backend
import id.obvotro.polres.bjn.tersenyum.BaseApplication
import id.obvotro.polres.bjn.tersenyum.etc.LocationTracker
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager
import id.obvotro.polres.bjn.tersenyum.grantAllPermissions
import id.obvotro.polres.bjn.tersenyum.main.MainActivity
import id.obvotro.polres.bjn.tersenyum.signIn
import id.obvotro.polres.bjn.tersenyum.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun setUp() {
        Backend.start()
        grantAllPermissions()
        // Zeroing the shared fields first means the asserts after the service runs can only pass
        // on values that the service wrote.
        BaseApplication.lat = 0.0; BaseApplication.lng = 0.0; BaseApplication.acc = 0f
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // This is the fix the service is expected to copy: -7.1503, 111.8817 with accuracy 12,
        // stamped with the current time.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -7.1503; longitude = 111.8817; accuracy = 12f; time = System.currentTimeMillis()
        })
    }

    /** Runs the scheduled job [id] as the platform's job service does. */
    private fun runJob(id: Int): Job.Result {
        // Common is bound to this job id. getPendingRequest looks up the stored request, and the
        // !! fails the test if none is stored under that id. executeJobRequest then returns the
        // job's Result.
        val common = JobProxy.Common(app, JobCat("test"), id)
        return common.executeJobRequest(common.getPendingRequest(true, true)!!, null)
    }

    private fun startedTracking(): Intent? {
        while (true) {
            // This drains the started-service queue, dropping any other service, and returns null
            // once the queue is empty. Each call consumes entries, so a later call only sees
            // services started after it.
            val started = shadowOf(app).nextStartedService ?: return null
            if (started.component?.className == LocationTracker.TrackingService::class.java.name) return started
        }
    }

    @Test
    fun mainScreenSchedulesTrackingThatKeepsOneFix() {
        signIn()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The activity stores the job id asynchronously. The test treats -1 as no job yet and
        // polls until a real id is stored.
        waitFor { PrefManager.with(app).jobIdTracking != -1 }
        val id = PrefManager.with(app).jobIdTracking
        assertTrue(JobManager.instance().getJobRequest(id).isPeriodic)

        assertEquals(Job.Result.SUCCESS, runJob(id))
        // The job only starts the service by intent, so the test builds TrackingService from that
        // intent and delivers create and startCommand with flags 0 and start id 1 itself.
        val tracking = Robolectric.buildService(LocationTracker.TrackingService::class.java, startedTracking()!!).create().startCommand(0, 1)
        // The service stops itself once it has handled the fix, so the BaseApplication values are
        // read only after that.
        waitFor { shadowOf(tracking.get()).isStoppedBySelf }
        assertEquals(-7.1503, BaseApplication.lat, 1e-9)
        assertEquals(111.8817, BaseApplication.lng, 1e-9)
        assertEquals(12f, BaseApplication.acc)
    }

    @Test
    fun jobNeedsTokenAndGps() {
        val id = LocationTrackerJob.runPeriodic()
        // Without a sign-in, the job reports SUCCESS yet starts no tracking, so a missing token
        // ends the run instead of asking for a retry.
        assertEquals(Job.Result.SUCCESS, runJob(id))
        assertNull(startedTracking())

        signIn()
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Signed in but with GPS off, the job returns RESCHEDULE and still starts nothing.
        assertEquals(Job.Result.RESCHEDULE, runJob(LocationTrackerJob.runPeriodic()))
        assertNull(startedTracking())
    }
}
