/*
 * Builds a background bitmap by having native code render each text block's region, then
 * compositing the pieces onto one canvas of the analyzer's size. The companion's factory passes
 * the source bitmap to native code, which creates the analyzer with its pointer; that pointer goes
 * back on every render and is freed once by recycle. Each stub renders on its own coroutine, and
 * generateBgBitmap throws after recycle.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlin.math.abs
import kotlin.math.max

class CvPhotoAnalyzer private constructor(private val mNativePtr: Long) : PhotoAnalyzer() {

    companion object : AnalyzerFactory() {
        @JvmStatic
        external fun nativeCompressBitmap(bitmap: Bitmap): Bitmap

        @JvmStatic
        private external fun nativeCreate(bitmap: Bitmap): PhotoAnalyzer

        @JvmStatic
        private external fun nativeRecycle(nativePtr: Long): Unit

        @JvmStatic
        private external fun getBase64Native(bitmap: Bitmap): String?

        @JvmStatic
        internal external fun nativeGenBitmap(
                nativePtr: Long,
                rect: Rect,
                blockCorners: Array<Point>,
                linePoints: Array<Array<Point>>
        ): Bitmap

        /**
         * Runs when the companion is first used, so both native libraries load before any external
         * call.
         */
        init {
            System.loadLibrary("imgprocessor")
            System.loadLibrary("opencv_java4")
        }

        fun create(source: Bitmap): PhotoAnalyzer{
            return nativeCreate(source)
        }
    }

    override fun recycle() {
        if (mRecycled) {
            return
        }
        nativeRecycle(mNativePtr)
        mRecycled = true
    }

    override fun generateBgBitmap(stubs: Array<AnalyzerStub>): Bitmap? {
        if (mRecycled) {
            throw IllegalStateException("analyzer has been recycled")
        }
        // One job per stub runs on the default pool, while runBlocking holds the caller's thread
        // until every job has been awaited.
        val waitJobList: MutableList<Deferred<AnalyzerStub>> = ArrayList()
        return runBlocking {
            stubs.forEach {
                waitJobList.add(async(Dispatchers.Default) {
                    val linePointList: MutableList<Array<Point>> = ArrayList()
                    // Copies each point so the stub's own arrays stay unchanged, then shifts it
                    // into block coordinates: with rect left 100 and top 40, (120, 45) becomes
                    // (20, 5).
                    it.linePoints.forEach { points ->
                        val p = Array(points.size) { i -> Point(points[i]) }
                        p.forEach { point ->
                            point.x = max(abs(point.x - it.rect.left), 0)
                            point.y = max(abs(point.y - it.rect.top), 0)
                        }
                        linePointList.add(p)
                    }
                    val cornerList: MutableList<Point> = ArrayList()
                    it.blockCorners.forEach { point ->
                        val p = Point(
                                max(abs(point.x - it.rect.left), 0),
                                max(abs(point.y - it.rect.top), 0)
                        )
                        cornerList.add(p)
                    }
                    it.bitmap = nativeGenBitmap(
                            mNativePtr, it.rect,
                            cornerList.toTypedArray(), linePointList.toTypedArray()
                    )
                    it
                })
            }
            val outputBitmap = Bitmap.createBitmap(
                    mWidth, mHeight, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(outputBitmap)
            // Awaiting in submission order draws stubs in array order, so a later overlapping
            // block covers an earlier one; clearing the field drops the stub's reference to its
            // piece.
            waitJobList.forEach {
                val stub = it.await()
                stub.bitmap?.let { bitmap ->
                    canvas.drawBitmap(bitmap, null, stub.rect, null)
                    stub.bitmap = null
                }
            }
            outputBitmap
        }
    }
}
