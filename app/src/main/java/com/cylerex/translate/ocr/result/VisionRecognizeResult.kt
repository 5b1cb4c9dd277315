package com.cylerex.translate.ocr.result

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

/**
 * The recognition service's answer: code 0 on success, the blocks in reading order.
 */
@Keep
@Parcelize
data class VisionRecognizeResult(
    val code: Int,
    val msg: String?,
    val blocks: List<Block>
) : Parcelable
