/*
 * Hosts ContrastFragment after styling the status bar to match the night mode. Dark status-bar
 * text is used only when night mode is off. If the launching intent carries a CompleteTransfer
 * binder under "complete_result", its result is first placed in the activity-scoped
 * ContrastViewModel.
 */
package com.cylerex.translate.ocr.result

import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_NO
import android.os.Bundle

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

import com.gyf.immersionbar.ImmersionBar
import com.photo.translation.R

import contrast.ui.ContrastFragment
import contrast.ui.ContrastViewModel

class ContrastActivity : AppCompatActivity(R.layout.fragment_container_layout_1) {
    private val viewModel: ContrastViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val nightMode = resources.configuration.uiMode and UI_MODE_NIGHT_MASK

        ImmersionBar.with(this).apply {
            fitsSystemWindows(true)
            statusBarDarkFont(nightMode == UI_MODE_NIGHT_NO)
            statusBarColor(R.color.actionbar_background_color)
        }.init()


        // The cast works only when the binder is the same in-process object. A missing key, a
        // different binder type or a null result leaves the view model untouched.
        val transfer = intent.extras?.getBinder("complete_result") as? CompleteTransfer
        val completeResult = transfer?.completeResult
        if (completeResult != null) {
            viewModel.completeResult.value = completeResult
        }

        val factory = supportFragmentManager.fragmentFactory
        val fragment = factory.instantiate(classLoader, ContrastFragment::class.java.name)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment)
            .commitNow()
    }
}
