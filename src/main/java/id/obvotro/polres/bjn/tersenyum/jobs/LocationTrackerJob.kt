package id.obvotro.polres.bjn.tersenyum.jobs

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest

import id.obvotro.polres.bjn.tersenyum.etc.LocationTracker.TrackingService
import id.obvotro.polres.bjn.tersenyum.etc.PrefManager

import java.util.concurrent.TimeUnit

/**
 * Job Location Tracker. Berfungsi untuk memulai Tracking GPS pada device,
 * secara periodically.
 */
class LocationTrackerJob : Job() {

    override fun onRunJob(params: Params): Result {
        Log.e(TAG, "onRunJob")

        // A missing token ends the run as SUCCESS, so nothing is retried and later periodic runs
        // still fire.
        if (PrefManager.with(context).token == null) return Result.SUCCESS


        // Cek status GPS enabled/disabled
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With GPS off, RESCHEDULE asks the library to run the job again later instead of starting
        // the service.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return Result.RESCHEDULE


        context.startService(Intent(context, TrackingService::class.java))

        return Result.SUCCESS
    }

    companion object {
        val TAG: String = LocationTrackerJob::class.java.simpleName

        /**
         * Memulai periodic job. Job akan berjalan di setiap 15 menit sekali,
         * saat koneksi jaringan tersedia dan battery tidak dalam kondisi rendah.
         */
        public fun runPeriodic(): Int {
            // setUpdateCurrent replaces any pending request with this tag, so repeated calls do
            // not stack jobs. Fifteen minutes is the library's minimum period.
            return JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .setUpdateCurrent(true)
                .build()
                .schedule()
        }

        /**
         * Menjalankan job segera
         */
        public fun runNow(): Int {
            // A one-off run with no network or battery condition.
            return JobRequest.Builder(TAG)
                .startNow()
                .build()
                .schedule()
        }
    }
}
