/*
 * A mutable, parcelable rectangle with Rect's edges. isEmpty counts zero or negative size as
 * empty, so left 5 and right 5 is empty.
 */
package com.cylerex.translate.ocr.result

import android.graphics.Rect
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class SerializableRect(
    var left: Int,
    var top: Int,
    var right: Int,
    var bottom: Int
) : Parcelable {
    fun width() = right - left

    fun height() = bottom - top

    fun isEmpty() = left >= right || top >= bottom

    fun toRect() = Rect(left, top, right, bottom)
}
