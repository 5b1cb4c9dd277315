/*
 * Sends a compressed bitmap and the source language to a vision service and parses its JSON reply
 * with Gson. It then clamps each block's rectangle to the bitmap and drops the blocks that end up
 * empty. Blocks are changed in place, and the filtered list is wrapped in a new result that keeps
 * the parsed code and message.
 */
package ocr.translate

import android.graphics.Bitmap
import androidx.core.os.bundleOf
import com.google.gson.Gson
import com.hiservice.connect.HiServiceConnection
import com.hiservice.connect.textChooseRecognize
import com.cylerex.translate.ocr.CvPhotoAnalyzer
import com.cylerex.translate.ocr.result.VisionRecognizeResult

/**
 * Vision service implementation of TextRecognizer
 */
class VisionTextRecognizer : TextRecognizer {
    private var lastResult: VisionRecognizeResult? = null
    
    override suspend fun recognize(bitmap: Bitmap, sourceLanguage: String): VisionRecognizeResult {
        val bundle = HiServiceConnection.textChooseRecognize(
            bundleOf(
                "extra_bitmap" to CvPhotoAnalyzer.nativeCompressBitmap(bitmap),
                "extra_rotation" to 0,
                "extra_source_language" to sourceLanguage,
            )
        )
        
        // Gson returns null for a null string, so a missing reply becomes a result with code 0 and
        // no blocks.
        val parsed = Gson().fromJson(
            bundle?.getString("extra_vision_result"),
            VisionRecognizeResult::class.java
        ) ?: VisionRecognizeResult(0, "", arrayListOf())
        lastResult = parsed
        
        // Filter and validate blocks
        val blocks = parsed.blocks.map {
            // Example: on a 100x50 bitmap, a rect (-5, 10, 120, 60) becomes (0, 10, 99, 49).
            it.also { block ->
                if (block.rect.right >= bitmap.width) {
                    block.rect.right = bitmap.width - 1
                }
                if (block.rect.bottom >= bitmap.height) {
                    block.rect.bottom = bitmap.height - 1
                }
                if (block.rect.left <= 0) {
                    block.rect.left = 0
                }
                if (block.rect.top <= 0) {
                    block.rect.top = 0
                }
            }
        }.map {
            it.also {
                if (it.rect.left + it.rect.width() > bitmap.width) {
                    val diff = bitmap.width - it.rect.width() - it.rect.left
                    it.rect.right -= diff
                }
                if (it.rect.top + it.rect.height() > bitmap.height) {
                    val diff = bitmap.height - it.rect.height() - it.rect.top
                    it.rect.bottom -= diff
                }
            }
        }.filter {
            // Drops blocks that the clamping leaves empty. One example is a block with left 150 on
            // a 100-wide bitmap, whose right becomes 99 and so falls below its left.
            !it.rect.isEmpty()
        }.toMutableList()
        
        // Create result with filtered blocks
        lastResult = VisionRecognizeResult(parsed.code, parsed.msg, blocks)
        
        return lastResult!!
    }
}
