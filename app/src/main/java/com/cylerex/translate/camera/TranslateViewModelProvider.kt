/*
 * Supplies the fragment's OcrTranslateViewModel on each invoke through a fragment-scoped
 * ViewModelProvider, so repeated calls get the same stored instance.
 */
package com.cylerex.translate.camera

import androidx.lifecycle.ViewModelProvider
import ocr.translate.OcrTranslateViewModel

/**
 * ViewModel provider
 */
class TranslateViewModelProvider(private val fragment: CameraFragment) :
    Function0<OcrTranslateViewModel> {
    override fun invoke(): OcrTranslateViewModel {
        // Throws if the fragment has no activity attached.
        val application = fragment.activity?.application!!
        val viewModelProvider = ViewModelProvider(
            fragment,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )
        return viewModelProvider.get(OcrTranslateViewModel::class.java)
    }
}
