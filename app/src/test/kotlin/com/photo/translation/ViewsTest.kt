/*
 * Checks three custom views inside a plain activity: the height MaxHeightScrollView measures to,
 * the dropping of clicks that come close together by AntiShakeCheckBox, and how
 * PhotoClickImageView reports taps and up events.
 */
package com.photo.translation

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.cylerex.translate.base.view.AntiShakeCheckBox
import com.cylerex.translate.base.view.MaxHeightScrollView
import com.cylerex.translate.base.view.PhotoClickImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The child asks for at least 1000 px, more than any limit here, so the measured height shows
     * the cap. Width is exactly 100, and height is at most parentHeight, so a "120px" maxHeight
     * under a 90 px parent gives 90.
     */
    private fun heightOf(maxHeight: String?, parentHeight: Int = 800, inCode: Boolean = false): Int {
        val attrs = Robolectric.buildAttributeSet().apply { maxHeight?.let { addAttribute(R.attr.maxHeight, it) } }.build()
        val view = if (inCode) MaxHeightScrollView(activity) else MaxHeightScrollView(activity, attrs)
        view.addView(View(activity).apply { minimumHeight = 1000 })
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST))
        return view.measuredHeight
    }

    @Test
    fun scrollViewNeverGrowsPastItsMaxHeightOrItsParent() {
        assertEquals(120, heightOf("120px"))
        // Built from an attribute set without maxHeight, the view caps at 200, unlike the view
        // made in code below.
        assertEquals(200, heightOf(null))
        assertEquals(90, heightOf("120px", parentHeight = 90))
        // made in code it has no maxHeight, and takes what the parent offers
        assertEquals(800, heightOf(null, inCode = true))
    }

    @Test
    fun checkBoxDropsRapidClicks() {
        val box = AntiShakeCheckBox(activity)
        box.performClick()
        // The second click falls inside the click window and is dropped, so the box stays checked.
        // After the one-second pause, the third click unchecks it.
        box.performClick()
        assertTrue(box.isChecked)
        TestSupport.pause()
        box.performClick()
        assertFalse(box.isChecked)
    }

    @Test
    fun imageViewTellsASingleTapFromADoubleTap() {
        val taps = mutableListOf<String>()
        val view = PhotoClickImageView(activity, null)
        view.setOnRecordListener(object : PhotoClickImageView.OnRecordListener {
            override fun onRecordClick(view: View) { taps += "tap" }
            override fun onEventUp(view: View) { taps += "up" }
        })
        fun tap(downTime: Long) {
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        }
        // Taps go down at start, start + 500 and start + 2000, each lifted 50 ms later. The
        // expected list has an up for each tap but only two tap reports, so one of the three taps
        // is not reported as a single tap.
        val start = SystemClock.uptimeMillis()
        tap(start)
        tap(start + 500)
        tap(start + 2000)
        assertEquals(listOf("up", "tap", "up", "up", "tap"), taps)
    }
}
