package ocr.translate

import android.graphics.Bitmap
import com.cylerex.translate.ocr.result.VisionRecognizeResult

/**
 * Interface for text recognition from image
 */
interface TextRecognizer {
    /**
     * Suspends, so implementations may do service or IO work before returning the result.
     */
    suspend fun recognize(bitmap: Bitmap, sourceLanguage: String): VisionRecognizeResult
}
