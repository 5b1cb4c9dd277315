/*
 * Callback that receives a bitmap plus OCR and translation results to draw.
 */
package ocr.overlay

import android.graphics.Bitmap
import com.cylerex.translate.ocr.datasource.CompleteResult

interface RenderCallback {
    fun onRendered(bitmap: Bitmap?,completeResult: CompleteResult)
}
