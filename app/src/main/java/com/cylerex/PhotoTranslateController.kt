package com.cylerex

/**
 * A process-wide mutable flag, read and written with no synchronization.
 */
object PhotoTranslateController {
    /**
     * true: backgrounds are plain white boxes (CompatPhotoAnalyzer) instead of the native inpainting.
     */
    var mAnalyzerCompat = false
}
