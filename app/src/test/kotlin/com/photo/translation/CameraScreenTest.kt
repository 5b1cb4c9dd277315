package com.photo.translation

import android.content.Context
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.cylerex.translate.camera.CameraActivity
import com.cylerex.translate.camera.CameraFragment
import com.cylerex.translate.camera.view.CameraView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import util.ClipboardHelper

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.startServer()
        ClipboardHelper.save(context, "key_source_lang", "en")
        ClipboardHelper.save(context, "key_target_lang", "es")
        System.setProperty(CameraView.SCENE_PROPERTY, TestSupport.save(TestSupport.textPicture("The house is big", "Hello world")).path)
        java.io.File(System.getProperty(CameraView.SCENE_PROPERTY)).copyTo(java.io.File("/tmp/scene.png"), true)
    }

    @After
    fun tearDown() {
        System.clearProperty(CameraView.SCENE_PROPERTY)
    }

    private fun launch(): CameraFragment {
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        return activity.supportFragmentManager.findFragmentById(R.id.container) as CameraFragment
    }

    @Test
    fun shutterTranslatesTheScene() {
        val fragment = launch()
        assertEquals("English", fragment.binding.tvSourceLanguage.text)
        assertEquals("Spanish", fragment.binding.tvTargetLanguage.text)
        fragment.binding.btnControl.performClick()
        TestSupport.waitFor { fragment.binding.overlay.visibility == View.VISIBLE }
        assertEquals(CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS, fragment.currentStatus)
        val result = fragment.mCompleteResult!!
        println(result.ocrResult!!.blocks.map { it.text })
        println(result.transResponse!!.result!!.texts)
        assertTrue(result.transResponse!!.result!!.texts!!.joinToString().contains("casa"))
        TestSupport.save(result.renderResult!!).copyTo(java.io.File("/tmp/render.png"), true)
    }
}
