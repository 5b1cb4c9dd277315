/*
 * Pairs an optional bitmap with a required IntArray of colors. Data-class equality compares that
 * array by reference.
 */
package com.cylerex.translate.ocr.datasource

import android.graphics.Bitmap

import androidx.annotation.Keep

@Keep
data class RenderSource (
    var bitmap: Bitmap? = null,
    var colors: IntArray
)
