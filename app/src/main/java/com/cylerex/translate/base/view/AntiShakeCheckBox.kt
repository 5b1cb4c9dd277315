/*
 * Checkbox that first asks ClickGuard.check about each click; when it returns true the click is
 * consumed without toggling or notifying listeners.
 */
package com.cylerex.translate.base.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import util.ClickGuard

class AntiShakeCheckBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatCheckBox(context, attrs, defStyle) {

    override fun performClick(): Boolean {
        return if (ClickGuard.check(this)) {
            true
        } else {
            super.performClick()
        }
    }

}
