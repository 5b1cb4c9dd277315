/*
 * Drives TestActivity with its camera view reading a scene from a saved copy of a text picture,
 * named through the camera.scene system property before the activity is built. Each test produces
 * a picture, by taking it or by picking a file, and waits for the result image. awaitResult checks
 * that the result has no dark pixels left, and the test then checks which views are shown. The
 * property is cleared after each test so the next one starts without a scene.
 */
package com.photo.translation

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.test.TestActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TestActivityTest {
    private val picture = TestSupport.textPicture("The house is big")
    private lateinit var activity: TestActivity

    @Before
    fun setUp() {
        // setup() runs the activity to resumed, and the camera reads its scene when it opens on
        // resume, so the property must be set before the activity is built.
        System.setProperty(CameraView.SCENE_PROPERTY, TestSupport.save(picture).path)
        activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        System.clearProperty(CameraView.SCENE_PROPERTY)
    }

    private fun view(id: Int) = activity.findViewById<ImageView>(id)

    private fun camera() = activity.findViewById<View>(R.id.camera)

    /** The result is the shown picture, of the same size, with its dark text strokes gone. */
    private fun awaitResult(): android.graphics.Bitmap {
        TestSupport.waitFor { view(R.id.result_image).drawable != null }
        val result = (view(R.id.result_image).drawable as BitmapDrawable).bitmap
        // Counts pixels with red below 100 over the whole result; the source text is drawn at red
        // 20, so zero means every stroke was painted over.
        val dark = (0 until result.width).sumOf { x -> (0 until result.height).count { y -> Color.red(result.getPixel(x, y)) < 100 } }
        assertEquals(0, dark)
        return result
    }

    @Test
    fun takenPictureIsShownBesideItsResult() {
        activity.findViewById<View>(R.id.take_picture_button).performClick()
        val result = awaitResult()
        assertEquals(picture.width to picture.height, result.width to result.height)
        assertEquals(View.INVISIBLE, camera().visibility)
        assertEquals(View.VISIBLE, view(R.id.original_image).visibility)
        // Clicking the original hides the result. After a second click on the original, a click on
        // the result itself is expected to hide it as well.
        view(R.id.original_image).performClick()
        assertEquals(View.INVISIBLE, view(R.id.result_image).visibility)
        view(R.id.original_image).performClick()
        view(R.id.result_image).performClick()
        assertEquals(View.INVISIBLE, view(R.id.result_image).visibility)
    }

    @Test
    fun pickedPictureIsShownBesideItsResult() {
        activity.findViewById<View>(R.id.pick_image_button).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The pick request must use code 1000 and ACTION_PICK. A cancelled answer then leaves the
        // camera visible and no result drawn.
        assertEquals(1000 to Intent.ACTION_PICK, pick.requestCode to pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertEquals(View.VISIBLE, camera().visibility)
        assertNull(view(R.id.result_image).drawable)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(TestSupport.save(picture))))
        val result = awaitResult()
        TestSupport.waitFor { view(R.id.original_image).drawable != null }
        val shown = view(R.id.original_image).drawable
        // The result is compared with the shown drawable's intrinsic size, so it must match the
        // original as it is displayed.
        assertEquals(shown.intrinsicWidth to shown.intrinsicHeight, result.width to result.height)
        assertEquals(View.INVISIBLE, camera().visibility)
    }
}
