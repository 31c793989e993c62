/*
 * Turns a job tag into a fresh job; only LocationTrackerJob.TAG matches, every other tag yields
 * null.
 */
package id.obvotro.polres.bjn.tersenyum.jobs

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class MyJobCreator : JobCreator {
    override fun create(tag: String): Job? {
        return when (tag) {
            LocationTrackerJob.TAG -> LocationTrackerJob()
            else -> null
        }
    }

}
