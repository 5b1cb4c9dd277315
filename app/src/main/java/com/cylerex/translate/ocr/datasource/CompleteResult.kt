/*
 * Parcelable holder for a source and target language pair, plus an OCR result, translation
 * response and rendered bitmap, each of which stays null until assigned.
 */
package com.cylerex.translate.ocr.datasource

import android.graphics.Bitmap
import android.os.Parcelable

import androidx.annotation.Keep

import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.result.VisionRecognizeResult

import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class CompleteResult(
    var sourceLanguage: String,
    var targetLanguage: String,
    var ocrResult: VisionRecognizeResult? = null,
    var transResponse: TransResponse? = null,
    var renderResult: Bitmap? = null
): Parcelable
