/*
 * Runs in the background: it corrects an image's rotation, draws the watermark text onto it
 * through Utils, and writes the result back over the source file as a JPEG at quality 100. Only
 * the three-argument constructor sets the fields; the no-argument one leaves them null, and the !!
 * checks reject null.
 */
package id.obvotro.polres.bjn.tersenyum.etc

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask

import java.io.FileOutputStream

class ProsessWaterMark() : AsyncTask<Void, Int, Bitmap>() {

    private var context: Context? = null
    private var path: String? = null
    private var watermark: String? = null

    constructor(context: Context, path: String, watermark: String) : this() {
        this.context = context
        this.path = path
        this.watermark = watermark
    }

    override fun doInBackground(vararg params: Void): Bitmap {
        val bitmap = Utils.handleRotation(path!!)
        val result = Utils.writeTextToImage(bitmap!!, watermark!!, context!!)
        try {
            // Overwrites the source image with the watermarked one
            FileOutputStream(path).use { out ->
                result.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    out
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The bitmap is returned even if writing the file failed.
        return result
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }
}
