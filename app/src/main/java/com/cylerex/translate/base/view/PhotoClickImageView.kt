/*
 * Image view that reports touch releases and single taps to an OnRecordListener, skipping taps
 * that follow the previous one too quickly. onTouch forwards every release to onEventUp and feeds
 * each event to a GestureDetector, whose TapGestureListener calls onRecordClick.
 * setOnRecordListener must run before the first touch, because it fills the lateinit fields both
 * classes read.
 */
package com.cylerex.translate.base.view

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class PhotoClickImageView(context: Context, attrs: AttributeSet?) :
    AppCompatImageView(context, attrs), View.OnTouchListener {
    var gestureListener = TapGestureListener()
    var gestureDetector = GestureDetector(context, gestureListener)
    private lateinit var onRecordListener: OnRecordListener

    init {
        setOnTouchListener(this)
    }

    fun setOnRecordListener(onRecordListener: OnRecordListener) {
        this.onRecordListener = onRecordListener
        gestureListener.mOnRecordListener = onRecordListener
        gestureListener.v = this
    }

    class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        var lastTapTime: Long = 0
        lateinit var mOnRecordListener: OnRecordListener
        lateinit var v: View

        override fun onSingleTapUp(e: MotionEvent?): Boolean {
            if (e?.action == MotionEvent.ACTION_UP) {
                val currentTime = e.downTime
                if (lastTapTime == 0L) {
                    lastTapTime = currentTime
                } else {
                    // Taps are compared by press time: presses at 5000 and 5600 ms are 600 apart,
                    // under 1000, so the second skips onRecordClick, and the stamp still moves to
                    // 5600.
                    if (currentTime - lastTapTime < 1000) {
                        lastTapTime = currentTime
                        return false // this is double tap
                    }
                    lastTapTime = currentTime
                }
            }
            mOnRecordListener.onRecordClick(v)
            return super.onSingleTapUp(e)
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // The listener must be set before any touch arrives
        val listener = onRecordListener
        if (event.action == MotionEvent.ACTION_UP) {
            listener.onEventUp(v)
        }
        gestureDetector.onTouchEvent(event)
        // Returning false leaves the event unconsumed, so the view's normal touch handling still
        // runs.
        return false
    }


    /**
     * Tap Event Listener
     */
    interface OnRecordListener {
        /**
         * Single tap event
         */
        fun onRecordClick(view: View)

        /**
         * Touch released event
         */
        fun onEventUp(view: View)
    }
}
