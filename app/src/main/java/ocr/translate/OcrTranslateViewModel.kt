/*
 * Runs text recognition on a camera bitmap, rejects images with no text, then translates the block
 * texts and builds a background bitmap, joining both into one result that is exposed as LiveData.
 * Two language pairs are kept, and the camera's facing decides which pair applies. The whole chain
 * runs on the IO dispatcher, and its errors are handled by TranslateErrorLambda.
 */
package ocr.translate

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Point
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import app.cache.factory.CacheFactoryHolder
import state.CameraState
import client.TranslateClient
import com.photo.translation.R
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.ocr.CompatPhotoAnalyzer
import com.cylerex.translate.ocr.CvPhotoAnalyzer
import com.cylerex.translate.ocr.PhotoAnalyzer.AnalyzerStub as BlockInfo
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.exception.NoContentException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.*
import ocr.overlay.RenderCallback
import util.ClipboardHelper

class OcrTranslateViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Created once per view model from the application.
     */
    val renderer: RenderCallback = CacheFactoryHolder.Factory.create(application)

    /**
     * Being lateinit, reading this before a result flow has been collected throws instead of
     * returning null.
     */
    lateinit var mRecognizer: TextRecognizer

    /**
     * All four values start as "en". The plain pair serves the front camera, and the Alt pair
     * serves any other facing value.
     */
    val sourceLanguage = MutableLiveData("en")
    val targetLanguage = MutableLiveData("en")
    val sourceLanguageAlt = MutableLiveData("en")
    val targetLanguageAlt = MutableLiveData("en")

    /**
     * Returns the MutableLiveData itself, so callers can both observe it and set it. For example,
     * FACING_FRONT gives sourceLanguage, and anything else gives sourceLanguageAlt.
     */
    fun getSourceData(state: CameraState) = if (state.facing() == CameraState.FACING_FRONT) {
        sourceLanguage
    } else {
        sourceLanguageAlt
    }

    fun getTargetData(state: CameraState) = if (state.facing() == CameraState.FACING_FRONT) {
        targetLanguage
    } else {
        targetLanguageAlt
    }

    /**
     * The bitmap is rotated once, before the flow starts. Recognition, the translation branch and
     * the analyzer branch all read that same rotated bitmap.
     */
    fun recognizeAndTranslate(bitmap: Bitmap, rotation: Int, sourceLanguage: String, targetLanguage: String): LiveData<Result<CompleteResult>> {
        val completeResult = CompleteResult(sourceLanguage, targetLanguage)
        val sourceBitmap = BitmapUtils.rotate(rotation, bitmap)

        return flow {
            val ocrStartTime = System.currentTimeMillis()
            val parsedText = mRecognizer.recognize(sourceBitmap, sourceLanguage)
            Log.d("ocr_translate", "ocr: ${System.currentTimeMillis() - ocrStartTime}")

            // The scan stops at the first block with non-empty text. If there are no blocks, or
            // every block is empty, the flow throws with the "no content" message.
            var hasContent = false
            for (textBlock in parsedText.blocks) {
                if (!TextUtils.isEmpty(textBlock.text)) {
                    hasContent = true
                    break
                }
            }

            if (!hasContent) {
                throw NoContentException(getApplication<Application>().getString(R.string.no_content_identified))
            }

            completeResult.ocrResult = parsedText
            emit(completeResult)
        }.flatMapConcat { result ->
            // The translation and the background bitmap are produced separately and then combined
            flow {
                // Holds one string per block, in block order, with empty block texts included.
                val text = ArrayList<String>()
                // The upstream flow sets ocrResult before it emits, so it is non-null here.
                val parsedText = result.ocrResult!!

                for (textBlock in parsedText.blocks) {
                    text.add(textBlock.text)
                }

                val transStartTime = System.currentTimeMillis()
                val translateClient = TranslateClient.getInstance(getApplication())
                val translateResult = translateClient.translate(sourceLanguage, targetLanguage, text)
                Log.d("ocr_translate", "translate: ${System.currentTimeMillis() - transStartTime}")

                val application = getApplication<Application>()
                // This check runs after translate has returned. Without a network, the translation
                // is dropped and the flow throws with the network message.
                if (!ClipboardHelper.isNetworkAvailable(application)) {
                    throw NoContentException(getApplication<Application>().getString(R.string.network_unavailable))
                }
                result.transResponse = translateResult
                emit(result)
            }.zip(flow {
                // The mAnalyzerCompat flag picks between the compat analyzer and the Cv analyzer.
                // Both are created from the rotated bitmap.
                val photoAnalyzer = if (PhotoTranslateController.mAnalyzerCompat) {
                    CompatPhotoAnalyzer.create(sourceBitmap)
                } else {
                    CvPhotoAnalyzer.create(sourceBitmap)
                }
                photoAnalyzer.mHeight = sourceBitmap.height
                photoAnalyzer.mWidth = sourceBitmap.width

                val parsedText = result.ocrResult!!

                val photoAnalyzerStart = System.currentTimeMillis()
                val blocks = mutableListOf<BlockInfo>()
                for (textBlock in parsedText.blocks) {
                    val rect = textBlock.rect.toRect()
                    val lines = mutableListOf<Array<Point>>()
                    for (ocrLine in textBlock.lines) {
                        lines.add(ocrLine.linePoint.toTypedArray())
                    }
                    // The first argument is null. The rect, the block corners and one point array
                    // per line come from the OCR block.
                    val block = BlockInfo(null,
                        rect,
                        textBlock.blockCorners,
                        lines
                    )
                    blocks.add(block)
                }

                val bitmap =
                    photoAnalyzer.generateBgBitmap(
                        blocks
                            .toTypedArray<BlockInfo>()
                    )
                Log.d(
                    "ocr_translate",
                    "photoAnalyzer: ${System.currentTimeMillis() - photoAnalyzerStart}"
                )
                // The analyzer is released only after generateBgBitmap has returned, and before
                // that bitmap is emitted.
                photoAnalyzer.recycle()
                // Each branch emits exactly once, so zip hands OcrRenderLambda a single translated
                // result together with this bitmap.
                emit(bitmap)
            }, OcrRenderLambda(this, rotation))
        }.onStart {
            // onStart runs before the upstream flow body, so mRecognizer is assigned here before
            // recognize() reads it; each collection replaces the recognizer with a new instance.
            mRecognizer = VisionTextRecognizer()
        }
            .catch(TranslateErrorLambda())
            .flowOn(Dispatchers.IO)
            .asLiveData()
    }
}
