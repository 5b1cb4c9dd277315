/*
 * Checks that a combined result carries translated texts, hands the bitmap and result to the view
 * model's renderer, then stores a rotated copy as the render result. Missing texts end the call
 * with a NoContentException rather than a failed Result.
 */
package ocr.translate

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import com.photo.translation.R
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.exception.NoContentException

/**
 * Lambda for rendering OCR results
 */
class OcrRenderLambda(
    private val viewModel: OcrTranslateViewModel,
    private val rotation: Int
) : suspend (CompleteResult, Bitmap?) -> Result<CompleteResult> {
    override suspend operator fun invoke(result: CompleteResult, bitmap: Bitmap?): Result<CompleteResult> {
        val transTexts = result.transResponse?.result?.texts
        
        // A null list and an empty one lead to different messages.
        if (transTexts == null) {
            throw NoContentException(viewModel.getApplication<Application>().getString(R.string.translate_fail))
        }
        
        if (transTexts.isEmpty()) {
            throw NoContentException(viewModel.getApplication<Application>().getString(R.string.no_trans_for_ocr))
        }
        
        val renderStartTime = System.currentTimeMillis()
        viewModel.renderer.onRendered(bitmap, result)
        Log.d("ocr_translate", "mRender: ${System.currentTimeMillis() - renderStartTime}")
        
        // The rotation is negated, and a null bitmap leaves renderResult null.
        result.renderResult = bitmap?.let { BitmapUtils.rotate(-rotation, it) }
        return Result.success(result)
    }
}
