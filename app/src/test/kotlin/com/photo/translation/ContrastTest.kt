/*
 * Builds one CompleteResult of two recognised blocks and their translations and passes it as a
 * CompleteTransfer binder under "complete_result". The tests check the contrast rows, the copy
 * action, a rebound adapter row, and the edit screen with and without that extra.
 */
package com.photo.translation

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.translate.network.Result
import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.datasource.CompleteResult
import com.cylerex.translate.ocr.result.Block
import com.cylerex.translate.ocr.result.CompleteTransfer
import com.cylerex.translate.ocr.result.ContrastActivity
import com.cylerex.translate.ocr.result.ContrastEditActivity
import com.cylerex.translate.ocr.result.SerializableRect
import com.cylerex.translate.ocr.result.VisionRecognizeResult
import contrast.ui.ContrastAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContrastTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Every block gets the same 10 by 10 rectangle and empty lists, since only the text matters
     * here.
     */
    private fun block(text: String) = Block(text, SerializableRect(0, 0, 10, 10), emptyList(), emptyList())

    private fun extras(): Intent {
        val ocr = VisionRecognizeResult(0, "", listOf(block("The house"), block("Hello")))
        // The arguments are the source tag, the target tag, the recognition result, and a response
        // whose Result holds the two translations in block order.
        val result = CompleteResult("en", "es", ocr, TransResponse(true, null, Result(listOf("La casa", "Hola"))))
        return Intent().putExtras(Bundle().apply { putBinder("complete_result", CompleteTransfer(result)) })
    }

    @Test
    fun listsEachBlockBesideItsTranslationAndCopiesAPair() {
        val intent = extras().setClass(context, ContrastActivity::class.java)
        val activity = Robolectric.buildActivity(ContrastActivity::class.java, intent).setup().get()
        TestSupport.pause()
        val list = activity.findViewById<RecyclerView>(R.id.contrast_list)
        // There is one row per block, so two children.
        assertEquals(2, list.childCount)
        // Copying the second row joins its source and translation with a single space.
        list.getChildAt(1).findViewById<android.view.View>(R.id.ic_copy).performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Hello Hola", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(context.getString(R.string.copied_toast_contrast), ShadowToast.getTextOfLatestToast())
        // a recycled row bound to a pair with an empty side shows that pair, not the last one
        val ocr = VisionRecognizeResult(0, "", listOf(block("The house"), block("")))
        val adapter = ContrastAdapter(CompleteResult("en", "es", ocr, TransResponse(true, null, Result(listOf("La casa", "Hola")))))
        val holder = adapter.onCreateViewHolder(list, 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals("" to "Hola", holder.sourceView.text.toString() to holder.targetView.text.toString())
    }

    @Test
    fun editScreenShowsBothTextsOrNothing() {
        val edit = Robolectric.buildActivity(ContrastEditActivity::class.java, extras()).setup().get()
        // Each field joins its block texts or translations with newlines, in order.
        assertEquals("The house\nHello", edit.findViewById<EditText>(R.id.edit_source).text.toString())
        assertEquals("La casa\nHola", edit.findViewById<EditText>(R.id.edit_target).text.toString())
        // Started with no extras, the activity has no result, so the fields stay empty.
        val empty = Robolectric.buildActivity(ContrastEditActivity::class.java).setup().get()
        assertEquals("", empty.findViewById<EditText>(R.id.edit_target).text.toString())
    }
}
