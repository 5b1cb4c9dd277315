/*
 * Paints each stub's rectangle white onto a transparent canvas of the analyzer's size, giving a
 * background without native rendering and with nothing to free in recycle.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

class CompatPhotoAnalyzer : PhotoAnalyzer() {

    private val mPaint = Paint()

    override fun recycle() {
    }

    override fun generateBgBitmap(rects: Array<AnalyzerStub>): Bitmap? {
        val bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        mPaint.color = Color.WHITE
        canvas.save()
        rects.forEach {
            canvas.drawRect(it.rect, mPaint)
        }
        canvas.restore()
        return bitmap
    }

    /**
     * create takes the source bitmap but builds the analyzer without reading it.
     */
    companion object : AnalyzerFactory() {
        fun create(source: Bitmap): PhotoAnalyzer{
            return CompatPhotoAnalyzer()
        }
    }
}
