/*
 * Checks the native background generator on one picture of printed text. It builds a line
 * description in the picture's own pixels and asks CvPhotoAnalyzer for a background bitmap. It
 * then checks that pixels inside the line's rectangle are light where the source had dark strokes,
 * and that pixels outside stay transparent. A second test shows that recycle may be called twice
 * and that a later generateBgBitmap call throws IllegalStateException.
 */
package com.photo.translation

import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import com.cylerex.translate.ocr.CvPhotoAnalyzer
import com.cylerex.translate.ocr.PhotoAnalyzer.AnalyzerStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeTest {
    private val picture = TestSupport.textPicture("The house is big")

    // the line as the recognition service gives it, in the picture's pixels
    private fun stub(): AnalyzerStub {
        // textPicture draws this text from x 30 with its baseline at y 300, so the rectangle spans
        // the glyphs; the dark count below confirms that it does.
        val rect = Rect(20, 255, 380, 320)
        val corners = listOf(Point(20, 255), Point(380, 255), Point(380, 320), Point(20, 320))
        // The line points are new Point copies, separate from corners, so the later check on
        // linePoints[0][0] sees only what generateBgBitmap did to the array it was handed.
        return AnalyzerStub(null, rect, corners, listOf(corners.map { Point(it) }.toTypedArray()))
    }

    @Test
    fun backgroundKeepsTheColourAndLosesTheText() {
        // mWidth and mHeight are set to the picture's size, and the size check below expects the
        // background at exactly these dimensions.
        val analyzer = CvPhotoAnalyzer.create(picture).apply { mWidth = picture.width; mHeight = picture.height }
        val line = stub()
        val background = analyzer.generateBgBitmap(arrayOf(line))!!
        analyzer.recycle()
        // the caller's line points stay in the picture's pixels
        assertEquals(Point(20, 255), line.linePoints[0][0])
        assertEquals(picture.width to picture.height, background.width to background.height)
        val block = stub().rect
        var dark = 0
        for (x in block.left until block.right) for (y in block.top until block.bottom) {
            // dark counts source pixels in the block with red below 100 (the text is rgb 20, 20,
            // 20). Needing more than 500 proves the block held text, so light background pixels
            // there mean the text was removed.
            if (Color.red(picture.getPixel(x, y)) < 100) dark++
            val pixel = background.getPixel(x, y)
            // Red above 200 and green above 190 match the light ground rgb(250, 240, 200) that
            // textPicture paints behind the text.
            assertTrue("($x, $y)", Color.red(pixel) > 200 && Color.green(pixel) > 190)
        }
        assertTrue(dark > 500)
        // outside the blocks the background stays transparent, and the picture shows through
        assertEquals(0, Color.alpha(background.getPixel(5, 5)))
    }

    @Test
    fun recycledAnalyzerRefusesToWork() {
        val analyzer = CvPhotoAnalyzer.create(picture)
        analyzer.recycle()
        analyzer.recycle()
        assertThrows(IllegalStateException::class.java) { analyzer.generateBgBitmap(arrayOf(stub())) }
    }
}
