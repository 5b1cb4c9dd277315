/*
 * Reads a CompleteTransfer binder from its arguments and fills two edit fields with newline-joined
 * text.
 */
package contrast.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.cylerex.translate.ocr.result.CompleteTransfer
import com.photo.translation.R

/**
 * The recognised text and its translation, one block a line, for editing.
 */
class EditFragment : Fragment(R.layout.fragment_edit) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument or another binder type gives null, and both fields then show empty
        // text.
        val result = (arguments?.getBinder("complete_result") as? CompleteTransfer)?.completeResult
        view.findViewById<EditText>(R.id.edit_source)
            .setText(result?.ocrResult?.blocks?.joinToString("\n") { it.text }.orEmpty())
        // Translations are joined in response order, so "La casa" and "Hola" give two lines.
        view.findViewById<EditText>(R.id.edit_target)
            .setText(result?.transResponse?.result?.texts?.joinToString("\n").orEmpty())
    }
}
