package state

import android.graphics.Bitmap
import androidx.core.os.LocaleListCompat
import util.LanguageItem

/**
 * A mode of the camera screen: its languages, recognition and reset.
 */
interface CameraState {
    fun mode(): Int
    fun reset()
    fun supportSourceLanguages(): LocaleListCompat
    fun supportTargetLanguages(): LocaleListCompat
    fun setLanguages(sourceLocale: LanguageItem, targetLocale: LanguageItem)
    fun recognize(bitmap: Bitmap, sourceLanguage: String, targetLanguage: String, dpi: Int)
    fun observeLanguages(observe: Boolean)

    /**
     * The front-facing state reads and writes the view model's sourceLanguage and targetLanguage.
     */
    fun facing(): Int = FACING_FRONT

    companion object {
        /**
         * The only facing value defined here, and the default of facing().
         */
        const val FACING_FRONT = 0
    }
}
