/*
 * Shows LanguageItem names on a NumberPicker and reports picks as items. User scrolls reach
 * onSelected through the value-changed listener set in init, and setSelectedItemPosition calls it
 * directly. onSelected indexes items by position, so setData must run before any selection.
 */
package com.cylerex.translate.base.view.wheel

import android.content.Context
import android.os.Vibrator
import android.util.AttributeSet
import android.widget.NumberPicker
import util.LanguageItem

/**
 * A wheel of languages showing their names.
 */
class WheelView(context: Context, attrs: AttributeSet?) : NumberPicker(context, attrs) {
    private var items: List<LanguageItem> = emptyList()
    private var listener: OnItemSelectedListener<in LanguageItem>? = null
    private var vibratorEnable = false

    init {
        setOnValueChangedListener { _, _, position -> onSelected(position) }
    }

    fun setData(data: List<LanguageItem>) {
        // Clearing the old names first means the old array never has to fit the range while
        // minValue and maxValue change.
        displayedValues = null
        minValue = 0
        // Nine items give a range of 0..8; an empty list keeps maxValue at 0 rather than -1.
        maxValue = maxOf(data.size - 1, 0)
        displayedValues = data.map { it.name }.toTypedArray()
        wrapSelectorWheel = false
        items = data
    }

    fun getData() = items

    fun itemAt(position: Int) = items[position]

    /**
     * Moves the wheel as a turn would, so the listener hears of it.
     */
    fun setSelectedItemPosition(position: Int) {
        value = position
        // Reading value back passes the position NumberPicker actually stored, so 12 on a 0..8
        // wheel becomes 8.
        onSelected(value)
    }

    fun getSelectedItemPosition() = value

    fun setOnItemSelectedListener(listener: OnItemSelectedListener<in LanguageItem>) {
        this.listener = listener
    }

    fun setVibratorEnable(enable: Boolean) {
        vibratorEnable = enable
    }

    private fun onSelected(position: Int) {
        // Without a listener nothing happens, not even the vibration.
        val listener = listener ?: return
        if (vibratorEnable) {
            (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(20)
        }
        listener.onItemSelected(this, items[position], position)
    }

    interface OnItemSelectedListener<T> {
        fun onItemSelected(wheelView: WheelView, data: T, position: Int)
    }
}
