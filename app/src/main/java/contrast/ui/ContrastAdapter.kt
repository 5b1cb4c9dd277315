/*
 * Shows each recognized source text beside its translation, one row per shared index, in a
 * RecyclerView. The row count is the smaller of the two list sizes, so every bound position exists
 * in both lists. Each row's copy button puts the pair on the clipboard, logs an analytics event
 * and shows a toast.
 */
package contrast.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.photo.translation.R
import com.cylerex.translate.ocr.datasource.CompleteResult
import kotlin.math.min
import util.AnalyticsHelper
import util.ClipboardHelper

class ContrastAdapter(completeResult: CompleteResult) :
    RecyclerView.Adapter<ContrastAdapter.ContrastViewHolder>() {

    /**
     * Both lists are read once, when the adapter is built, so a later reassignment of the result's
     * fields is not seen.
     */
    private val blocks = completeResult.ocrResult?.blocks
    private val texts = completeResult.transResponse?.result?.texts

    override fun onBindViewHolder(holder: ContrastViewHolder, position: Int) {
        val sourceText = blocks?.get(position)?.text
        val targetText = texts?.get(position)
        holder.sourceView.text = sourceText
        holder.targetView.text = targetText
        // The listener is replaced on every bind, and the copy reads the holder's views at click
        // time, so a recycled row copies what it now shows.
        holder.copyButton.setOnClickListener {
            copyContrastPair(holder, it)
        }
    }

    override fun getItemCount(): Int {
        val blockCount = blocks?.size ?: 0
        val textCount = texts?.size ?: 0
        // Example: 5 blocks and 3 texts give 3 rows, and a null list on either side gives 0.
        return min(blockCount, textCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContrastViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.contrast_item, parent, false)
        return ContrastViewHolder(itemView)
    }

    companion object {
        private fun copyContrastPair(holder: ContrastViewHolder, view: View) {
            ClipboardHelper.copy(
                view.context,
                "Contrast",
                "${holder.sourceView.text} ${holder.targetView.text}"
            )
            AnalyticsHelper.logEvent(view.context, "PT_contrast_copy", null)
            Toast.makeText(view.context, R.string.copied_toast_contrast, Toast.LENGTH_SHORT).show()
        }
    }

    class ContrastViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sourceView: TextView = itemView.findViewById(R.id.source)
        val targetView: TextView = itemView.findViewById(R.id.target)
        val copyButton: View = itemView.findViewById(R.id.ic_copy)
    }
}
