/*
 * Hosts EditFragment and hands it the launching intent's extras as its arguments. Before that, it
 * colours the status bar and picks status-bar icons that match whether night mode is off.
 */
package com.cylerex.translate.ocr.result

import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_NO
import android.os.Build
import android.os.Bundle
import android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.photo.translation.R

import contrast.ui.EditFragment

class ContrastEditActivity : AppCompatActivity(R.layout.fragment_container_layout_1) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ContextCompat.getColor(this, R.color.actionbar_background_color)
        val lightMode = (resources.configuration.uiMode and UI_MODE_NIGHT_MASK) == UI_MODE_NIGHT_NO

        val decor = window.decorView
        var ui = decor.systemUiVisibility
        // The light-status-bar flag needs API 23 or higher, so older versions write the existing
        // flags back unchanged. In light mode the flag is set to give dark icons, and otherwise it
        // is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (lightMode) {
                ui = ui or SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                ui = ui and SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
        decor.systemUiVisibility = ui

        val fragment = supportFragmentManager.fragmentFactory.instantiate(
            classLoader,
            EditFragment::class.java.name
        )
        // The arguments are set before the transaction, so the fragment already has them when it
        // is created.
        fragment.arguments = intent.extras

        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .commitNow()
    }
}
