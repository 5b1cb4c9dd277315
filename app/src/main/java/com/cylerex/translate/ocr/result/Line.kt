package com.cylerex.translate.ocr.result

import android.graphics.Point
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

/**
 * A recognised line: its corner points, clockwise from the top left.
 */
@Keep
@Parcelize
data class Line(val linePoint: List<Point>) : Parcelable
