// Replacement of androidmads QRGenerator's QRGEncoder: only the members this app calls, written from its callers.
// Draws the text as a black-on-white QR code of dimension x dimension pixels with ZXing.
package androidmads.library.qrgenearator

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

class QRGEncoder(private val data: String?, bundle: Bundle?, private val type: String, private val dimension: Int) {
    val bitmap: Bitmap
        get() {
            require(type == "TEXT_TYPE") { "Unsupported type $type" }
            val matrix = QRCodeWriter().encode(data ?: "", BarcodeFormat.QR_CODE, dimension, dimension,
                mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h) { if (matrix[it % w, it / w]) Color.BLACK else Color.WHITE }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
        }
}
