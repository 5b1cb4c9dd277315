package ocr.translate

import android.graphics.Bitmap
import android.graphics.Matrix

object BitmapUtils {
    /**
     * A copy turned clockwise by degrees; the same bitmap when there is nothing to turn.
     */
    fun rotate(degrees: Int, bitmap: Bitmap): Bitmap {
        // Multiples of 360, negative ones too, return the same instance rather than a copy.
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
