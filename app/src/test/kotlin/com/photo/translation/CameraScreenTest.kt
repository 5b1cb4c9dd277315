/*
 * Runs the camera screen under Robolectric from launch to result. setUp starts TestSupport's
 * server, stores English to Spanish and points CameraView.SCENE_PROPERTY at a two-line picture;
 * launch() then builds CameraActivity and returns its CameraFragment. Tests press views or call
 * fragment methods, and awaitResult waits for a shown translation. Checks read currentStatus, view
 * visibility, the latest toast or dialog, and the stored preferences.
 */
package com.photo.translation

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cylerex.translate.base.view.wheel.WheelView
import com.cylerex.translate.camera.CameraActivity
import com.cylerex.translate.camera.CameraFragment
import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.ocr.result.ContrastActivity
import controls.FlashMode
import ocr.translate.RenderConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import util.ClipboardHelper
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is the same "prefer_camera" file that ClipboardHelper.save writes, so assertions see
     * what the picker and exchange button stored.
     */
    private val prefs = context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)
    private lateinit var activity: CameraActivity

    @Before
    fun setUp() {
        TestSupport.startServer()
        // These are stored before each launch, so every test starts at English to Spanish unless
        // it overwrites a key before calling launch, as the "fr" test does.
        ClipboardHelper.save(context, "key_source_lang", "en")
        ClipboardHelper.save(context, "key_target_lang", "es")
        // With this property cleared, the screen shows the camera_unavailable alert instead, as
        // cameraFailureAlertClosesTheScreen checks.
        System.setProperty(CameraView.SCENE_PROPERTY, scene("The house is big", "Hello world").path)
    }

    @After
    fun tearDown() {
        System.clearProperty(CameraView.SCENE_PROPERTY)
        // One test turns RenderConfig off; setting it back keeps ja a supported source for the
        // tests that follow.
        RenderConfig.enabled = true
    }

    /**
     * Renders the lines into a picture and saves it, giving the file whose path or Uri feeds the
     * screen.
     */
    private fun scene(vararg lines: String) = TestSupport.save(TestSupport.textPicture(*lines))

    private fun launch(intent: Intent? = null): CameraFragment {
        // setup() runs create, start and resume, so CameraActivity has already committed
        // CameraFragment into R.id.container. A non-null intent lets a test launch with
        // ACTION_SEND.
        activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        TestSupport.pause()
        return activity.supportFragmentManager.findFragmentById(R.id.container) as CameraFragment
    }

    private fun CameraFragment.awaitResult(): List<String> {
        // Any status below STATE_TRANSLATING_CAMERA counts as finished. The chain of non-null
        // assertions then fails with a NullPointerException if the response has no texts.
        TestSupport.waitFor { currentStatus < CameraFragment.STATE_TRANSLATING_CAMERA }
        TestSupport.waitFor { binding.overlay.visibility == View.VISIBLE }
        return mCompleteResult!!.transResponse!!.result!!.texts!!
    }

    /**
     * Collects the text of visible TextViews depth first, in child order. A view that is not
     * VISIBLE drops itself and all its children, so an INVISIBLE layout holding two labels adds
     * nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The README's start: the camera screen, saved as a picture, and its texts printed. */
    @Test
    fun startShowsTheCameraScreen() {
        val fragment = launch()
        val root = activity.window.decorView
        // Empty labels are filtered out, so the only visible non-empty texts must be the two
        // language names for the stored en and es.
        assertEquals(listOf("English", "Spanish"), texts(root).filter { it.isNotEmpty() })
        listOf(fragment.binding.btnControl, fragment.binding.torchSelector, fragment.binding.ivSelectImage)
            .forEach { assertEquals(View.VISIBLE, it.visibility) }
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The PNG goes to the path in the "screen.png" system property, or to target/screen.png
        // under the working directory.
        val file = File(System.getProperty("screen.png", "target/screen.png"))
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${file.absolutePath}\ntexts on screen: ${texts(root).filter { it.isNotEmpty() }}")
    }

    @Test
    fun shutterTranslatesHoldShowsOriginalAndRetakeReturns() {
        val fragment = launch()
        fragment.binding.btnControl.performClick()
        assertEquals(listOf("La casa es grande Hola mundo"), fragment.awaitResult())
        assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS, fragment.currentStatus)
        // In a successful result state, clicking the torch checkbox starts ContrastActivity.
        fragment.binding.torchSelector.performClick()
        assertEquals(ContrastActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Holding a finger on the overlay hides it, and lifting the finger brings it back.
        fragment.binding.overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        assertEquals(View.GONE, fragment.binding.overlay.visibility)
        fragment.binding.overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP))
        assertEquals(View.VISIBLE, fragment.binding.overlay.visibility)

        TestSupport.pause()
        // A second shutter press in a result state returns to STATE_CAMERA and hides the overlay;
        // back in the camera state then finishes the activity.
        fragment.binding.btnControl.performClick()
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
        assertEquals(View.GONE, fragment.binding.overlay.visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    private fun touch(action: Int): MotionEvent {
        // Builds one finger pointer at (10, 10), with both times set to now. The trailing
        // arguments are meta state, button state, x and y precision, device id, edge flags, source
        // and flags.
        val properties = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_FINGER }
        val coords = MotionEvent.PointerCoords().apply { x = 10f; y = 10f }
        val now = SystemClock.uptimeMillis()
        return MotionEvent.obtain(now, now, action, 1, arrayOf(properties), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    @Test
    fun failedTranslationShowsItsMessage() {
        ClipboardHelper.save(context, "key_target_lang", "fr")
        val fragment = launch()
        fragment.binding.btnControl.performClick()
        // With French as the target, the shutter ends in the failed state. The translate_fail
        // toast appears and the torch checkbox goes invisible, while the shutter stays visible.
        TestSupport.waitFor { fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_CAMERA_FAIL }
        assertEquals(context.getString(R.string.translate_fail), ShadowToast.getTextOfLatestToast())
        assertEquals(View.INVISIBLE, fragment.binding.torchSelector.visibility)
        assertEquals(View.VISIBLE, fragment.binding.btnControl.visibility)
    }

    @Test
    fun backInAResultReturnsToTheCamera() {
        val fragment = launch()
        fragment.binding.btnControl.performClick()
        fragment.awaitResult()
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
    }

    @Test
    fun galleryPictureTranslatesAndNewLanguagesTranslateAgain() {
        val fragment = launch()
        // A dispatched down and up touch pair opens the gallery pick. Its result carries the Uri
        // of a one-line scene, which the screen then translates.
        fragment.binding.ivSelectImage.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        fragment.binding.ivSelectImage.dispatchTouchEvent(touch(MotionEvent.ACTION_UP))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(scene("Good morning"))))
        assertEquals(listOf("Buenos días"), fragment.awaitResult())
        assertEquals(CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS, fragment.currentStatus)

        // Setting a new pair while a gallery result is shown translates it again. Waiting for
        // target "en" makes the second awaitResult read the new response.
        fragment.mState.setLanguages(util.LanguageItem("en", "English"), util.LanguageItem("en", "English"))
        TestSupport.waitFor { fragment.mCompleteResult!!.targetLanguage == "en" }
        assertEquals(listOf("Good morning"), fragment.awaitResult())
    }

    @Test
    fun galleryWithoutAPickerSaysSo() {
        // With activity checking on, Robolectric throws ActivityNotFoundException when nothing
        // resolves the intent. The screen then shows its own fail toast view with
        // gallery_not_found.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val fragment = launch()
        fragment.onRecordClick(fragment.binding.ivSelectImage)
        assertEquals(View.VISIBLE, fragment.binding.failToast.visibility)
        assertEquals(context.getString(R.string.gallery_not_found), fragment.binding.failToastText.text)
    }

    @Test
    fun sharedPictureTranslates() {
        // Launched with a shared image stream, the screen translates the picture without any
        // press.
        val intent = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(scene("The house is big")))
        assertEquals(listOf("La casa es grande"), launch(intent).awaitResult())
    }

    @Test
    fun screenshotModeTranslatesAndResetCloses() {
        val fragment = launch()
        // In screenshot mode, setImageFromShot translates the given picture, and reset then
        // finishes the activity.
        fragment.setScreenShotMode(true)
        fragment.setImageFromShot(Uri.fromFile(scene("Hello world")))
        assertEquals(listOf("Hola Mundo"), fragment.awaitResult())
        fragment.mState.reset()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickerSwapsAndSavesLanguages() {
        val fragment = launch()
        fragment.binding.tvSourceLanguage.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val source = dialog.findViewById<WheelView>(R.id.np_source_picker)
        val target = dialog.findViewById<WheelView>(R.id.np_target_picker)
        assertEquals("en", source.itemAt(source.getSelectedItemPosition()).languageTag)
        assertEquals("es", target.itemAt(target.getSelectedItemPosition()).languageTag)
        dialog.findViewById<View>(R.id.exchange_language).performClick()
        assertEquals("es", source.itemAt(source.getSelectedItemPosition()).languageTag)
        // setSelectedItemPosition tells the dialog's listener, just as a turn would. Submit then
        // stores es and de and renames both labels.
        target.setSelectedItemPosition(target.getData().indexOfFirst { it.languageTag == "de" })
        dialog.findViewById<View>(R.id.submit_language).performClick()
        assertEquals("es" to "de", prefs.getString("key_source_lang", null) to prefs.getString("key_target_lang", null))
        assertEquals("Spanish" to "German", fragment.binding.tvSourceLanguage.text to fragment.binding.tvTargetLanguage.text)
    }

    @Test
    fun pickerOverAResultNeedsTheNetwork() {
        val fragment = launch()
        // Forces a result state without translating. With no active network, isNetworkAvailable is
        // false, so submit only shows a toast and the stored source stays en.
        fragment.currentStatus = CameraFragment.STATE_RESULT_FROM_CAMERA_FAIL
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).let { shadowOf(it).setActiveNetworkInfo(null) }
        fragment.binding.tvTargetLanguage.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.exchange_language).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.submit_language).performClick()
        assertEquals(context.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast())
        assertEquals("en", prefs.getString("key_source_lang", null))
    }

    @Test
    fun exchangeSwapsLanguagesAndFollowsTheSupportedLists() {
        val fragment = launch()
        fragment.binding.ivExchange.performClick()
        assertEquals("Spanish" to "English", fragment.binding.tvSourceLanguage.text to fragment.binding.tvTargetLanguage.text)
        assertEquals("es", prefs.getString("key_source_lang", null))
        // ja is a source only while RenderConfig is enabled
        val state = fragment.mState
        fragment.mState.setLanguages(util.LanguageItem("en", "English"), util.LanguageItem("ja", "Japanese"))
        // While RenderConfig is enabled, ja is a supported source, so the pair en to ja can still
        // be swapped.
        assertTrue(fragment.binding.ivExchange.isEnabled)
        RenderConfig.enabled = false
        // With RenderConfig off, ja drops out of supportSourceLanguages (indexOf gives -1), and
        // the same pair leaves the exchange icon disabled.
        assertEquals(-1, state.supportSourceLanguages().indexOf(Locale.JAPANESE))
        state.setLanguages(util.LanguageItem("en", "English"), util.LanguageItem("ja", "Japanese"))
        assertFalse(fragment.binding.ivExchange.isEnabled)
    }

    @Test
    fun storedUnsupportedSourceFallsBackToEnglish() {
        // "xx" is not a supported source, so the view model's source language falls back to en on
        // launch.
        ClipboardHelper.save(context, "key_source_lang", "xx")
        val fragment = launch()
        assertEquals("en", fragment.translateViewModel.sourceLanguage.value)
    }

    @Test
    fun torchFollowsTheCheckboxAndResetRestoresIt() {
        val fragment = launch()
        val camera = fragment.binding.previewContainer
        // A click turns the torch on. onPause switches the flash off and unchecks the box, and
        // reset turns the flash back on and rechecks it.
        fragment.binding.torchSelector.performClick()
        assertEquals(FlashMode.TORCH, camera.flash)
        fragment.onPause()
        assertEquals(FlashMode.OFF, camera.flash)
        assertFalse(fragment.binding.torchSelector.isChecked)
        fragment.mState.reset()
        assertEquals(FlashMode.TORCH, camera.flash)
        assertTrue(fragment.binding.torchSelector.isChecked)
        TestSupport.pause()
        fragment.binding.torchSelector.performClick()
        assertEquals(FlashMode.OFF, camera.flash)
    }

    @Test
    fun cameraFailureAlertClosesTheScreen() {
        System.clearProperty(CameraView.SCENE_PROPERTY)
        launch()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(context.getString(R.string.camera_unavailable), alert.findViewById<TextView>(android.R.id.message)!!.text)
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.pause()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shutterWithoutNetworkSaysSo() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the shutter only shows network_unavailable and the screen stays
        // in STATE_CAMERA.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val fragment = launch()
        fragment.binding.btnControl.performClick()
        assertEquals(context.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast())
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
    }

    @Test
    fun changeAppLanguageSetsTheLocaleUnlessEmpty() {
        val fragment = launch()
        // An empty tag leaves the configuration locale as it was, here en, while "es" switches it.
        fragment.changeAppLanguage(context, "")
        assertEquals("en", context.resources.configuration.locales[0].language)
        fragment.changeAppLanguage(context, "es")
        assertEquals("es", context.resources.configuration.locales[0].language)
    }
}
