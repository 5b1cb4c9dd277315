/*
 * Shows the activity's latest CompleteResult as a vertical list.
 */
package contrast.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.photo.translation.R

/**
 * Lists each recognised block beside its translation, from the activity's ContrastViewModel.
 */
class ContrastFragment : Fragment(R.layout.fragment_contrast) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.contrast_list)
        list.layoutManager = LinearLayoutManager(view.context)
        // The view model comes from the activity, so the fragment sees what the activity posts.
        // Observing with viewLifecycleOwner stops when the view is destroyed, and each new result
        // gets a fresh adapter.
        ViewModelProvider(requireActivity()).get(ContrastViewModel::class.java).completeResult
            .observe(viewLifecycleOwner) { list.adapter = ContrastAdapter(it) }
    }
}
