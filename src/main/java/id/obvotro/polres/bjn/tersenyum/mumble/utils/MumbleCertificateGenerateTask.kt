/*
 * Generates a client certificate off the main thread, stores it as the default in MumbleSettings,
 * and shows a toast if that fails. doInBackground writes the certificate into an in-memory stream,
 * saves the bytes and returns them. onPostExecute treats a null result as failure.
 */
package id.obvotro.polres.bjn.tersenyum.mumble.utils

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.widget.ProgressBar
import android.widget.Toast

import com.morlunk.jumble.net.JumbleCertificateGenerator

import id.obvotro.polres.bjn.tersenyum.R
import id.obvotro.polres.bjn.tersenyum.mumble.MumbleSettings

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class MumbleCertificateGenerateTask(context: Context) : AsyncTask<Void, Void, ByteArray?>() {

    companion object {
        var DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss"
    }

    /**
     * Used on the background thread for strings and settings and on the main thread for the toast.
     */
    private var mContext: Context = context
    private var loadingDialog: ProgressBar? = null

    override fun onPreExecute() {
        super.onPreExecute()
        Log.e(MumbleCertificateGenerateTask::class.java.simpleName, "Generating certificate")
    }

    override fun doInBackground(vararg params: Void?): ByteArray? {
        try {
            val out = ByteArrayOutputStream()
            // Any exception from generation or saving is caught below and turns into a null
            // result.
            JumbleCertificateGenerator.generateCertificate(out)

            val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
            val name = mContext.getString(R.string.certificate_export_format,
                    dateFormat.format(Date()))
            // The save call runs before the return, so a non-null result means it already
            // completed.
            MumbleSettings.getInstance(mContext).setDefaultCertificate(out.toByteArray())
            return out.toByteArray()
        } catch(e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun onPostExecute(result: ByteArray?) {
        super.onPostExecute(result)
        if(result == null) {
            Toast.makeText(mContext, R.string.generateCertFailure, Toast.LENGTH_LONG).show()
        }
        Log.e(MumbleCertificateGenerateTask::class.java.simpleName, "Certificate generated")
    }
}
