/*
 * Sets the analyzer contract: subclasses render an mWidth by mHeight background from text-block
 * stubs and release resources in recycle.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect

abstract class PhotoAnalyzer {

    var mRecycled = false
    var mWidth = 0
    var mHeight = 0

    abstract fun recycle()
    abstract fun generateBgBitmap(rects: Array<AnalyzerStub>): Bitmap?

    abstract class AnalyzerFactory

    data class AnalyzerStub(
            var bitmap: Bitmap?,
            val rect: Rect,
            val blockCorners: List<Point>,
            val linePoints: List<Array<Point>>
    ) {
        /**
         * Any bitmap passed in is replaced by null until generateBgBitmap fills it.
         */
        init {
            bitmap = null
        }
    }
}
