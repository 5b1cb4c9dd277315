/*
 * Wheel callback for the target language that stores the chosen item in the shared targetItem
 * reference and then sets whether the exchange view is enabled. The fragment's judgeExchangeEnable
 * decides this from both selected locales and both locale lists.
 */
package com.cylerex.translate.camera

import android.view.View
import androidx.core.os.LocaleListCompat
import com.cylerex.translate.base.view.wheel.WheelView
import java.util.Locale
import kotlin.jvm.internal.Ref
import util.LanguageItem

class TargetWheelListener(
    val targetItem: Ref.ObjectRef<LanguageItem>,
    val exchangeView: View,
    val fragment: CameraFragment,
    val sourceItem: Ref.ObjectRef<LanguageItem>,
    val sourceLocales: LocaleListCompat,
    val targetLocales: LocaleListCompat,
) :
    WheelView.OnItemSelectedListener<LanguageItem> {
    override fun onItemSelected(wheelView: WheelView, data: LanguageItem, position: Int) {
        // The item is looked up from the wheel by position; the data argument is unused.
        targetItem.element = wheelView.itemAt(position)
        val sourceLocale = Locale.forLanguageTag(sourceItem.element.languageTag)
        val targetLocale = Locale.forLanguageTag(targetItem.element.languageTag)

        exchangeView.isEnabled =
            fragment.judgeExchangeEnable(sourceLocale, targetLocale, sourceLocales, targetLocales)
    }
}
