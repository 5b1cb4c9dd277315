/*
 * Parcelable record of one text block: its text, a SerializableRect, corner points and a Line
 * list. The corners and lines can be reassigned.
 */
package com.cylerex.translate.ocr.result

import android.graphics.Point
import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Block(
    val text: String,
    val rect: SerializableRect,
    var blockCorners: List<Point>,
    var lines: List<Line>
) : Parcelable
