/*
 * Runs the whole recognise-and-translate path through OcrTranslateViewModel against the local
 * translation server that TestSupport starts before each test. One test calls VisionTextRecognizer
 * directly to check where blocks and lines land. The others check the translated texts, the colour
 * painted where text stood under the normal and the compat analyzer, and which string resource
 * each failure carries. PhotoTranslateController.mAnalyzerCompat is static state shared across
 * tests, so tearDown resets it after every test.
 */
package com.photo.translation

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import com.cylerex.PhotoTranslateController
import com.cylerex.translate.ocr.datasource.CompleteResult
import kotlinx.coroutines.runBlocking
import ocr.translate.OcrTranslateViewModel
import ocr.translate.VisionTextRecognizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PipelineTest {
    private val application: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.startServer()

    @After
    fun tearDown() {
        PhotoTranslateController.mAnalyzerCompat = false
    }

    private fun translate(picture: Bitmap, from: String, to: String): Result<CompleteResult> {
        var result: Result<CompleteResult>? = null
        // The first value delivered ends the wait. waitFor runs the main looper, which the
        // delivery needs, and throws after 30 seconds if nothing arrives.
        OcrTranslateViewModel(application).recognizeAndTranslate(picture, 0, from, to).observeForever { result = it }
        TestSupport.waitFor { result != null }
        return result!!
    }

    private fun failure(result: Result<CompleteResult>) = result.exceptionOrNull()!!.message

    @Test
    fun recognisesPrintedLinesWhereTheyStand() {
        val picture = TestSupport.textPicture("The house is big", "Hello world")
        val blocks = runBlocking { VisionTextRecognizer().recognize(picture, "en") }.blocks
        // Both printed lines come back as a single block whose text joins them with one space, in
        // reading order.
        assertEquals(listOf("The house is big Hello world"), blocks.map { it.text })
        val rect = blocks[0].rect
        // the lines are drawn from x 30 with baselines at y 300 and 370
        assertTrue(rect.toString(), rect.left in 25..40 && rect.top in 255..275 && rect.bottom in 370..395)
        assertEquals(2, blocks[0].lines.size)
        // The second line's corners must fall between y 320 and 395, the band around its baseline
        // at 370, so it is the lower of the two lines.
        assertTrue(blocks[0].lines[1].linePoint.all { it.y in 320..395 })
    }

    @Test
    fun translatesAndDrawsOverTheTextRemoved() {
        val result = translate(TestSupport.textPicture("The house is big"), "en", "es").getOrThrow()
        assertEquals(listOf("La casa es grande"), result.transResponse!!.result!!.texts)
        val rect = result.ocrResult!!.blocks[0].rect
        val background = result.renderResult!!.getPixel(rect.left + 2, rect.top + 2)
        // Red above 200 matches the light ground rgb(250, 240, 200). Blue below 230 rules out the
        // pure white that the compat analyzer paints, so this check tells the two backgrounds
        // apart.
        assertTrue(Color.red(background) > 200 && Color.blue(background) < 230)
    }

    @Test
    fun compatAnalyzerDrawsWhiteBoxes() {
        PhotoTranslateController.mAnalyzerCompat = true
        val result = translate(TestSupport.textPicture("The house is big"), "en", "es").getOrThrow()
        val rect = result.ocrResult!!.blocks[0].rect
        assertEquals(Color.WHITE, result.renderResult!!.getPixel(rect.left + 2, rect.top + 2))
    }

    @Test
    fun errorsBecomeFailedResults() {
        val picture = TestSupport.textPicture("The house is big")
        val blank = TestSupport.textPicture()
        // A picture drawn with no lines yields nothing to recognise, and the failure carries
        // no_content_identified.
        assertEquals(application.getString(R.string.no_content_identified), failure(translate(blank, "en", "es")))
        // The same picture with target fr is expected to fail translation, so the server's answer
        // for that pair must come back unsuccessful.
        assertEquals(application.getString(R.string.translate_fail), failure(translate(picture, "en", "fr")))
        val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network is done last, since it stays in force for the rest of this
        // test; the failure then carries network_unavailable.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(application.getString(R.string.network_unavailable), failure(translate(picture, "en", "es")))
    }
}
