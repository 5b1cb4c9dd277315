/*
 * Wraps an already inflated fragment_camera view and finds its thirteen views once, at bind. Every
 * field is non-null, so a missing id throws a NullPointerException there, not at first use. A
 * wrong view type throws a ClassCastException at the same point.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cylerex.translate.base.view.AntiShakeCheckBox
import com.cylerex.translate.base.view.PhotoClickImageView
import com.cylerex.translate.camera.view.CameraView
import com.photo.translation.R

/**
 * The views of fragment_camera.
 */
class CameraFragmentBinding private constructor(val root: View) {
    val btnControl: ImageView = root.findViewById(R.id.btn_control)
    val failToast: View = root.findViewById(R.id.fail_toast)
    val failToastText: TextView = root.findViewById(R.id.fail_toast_text)
    val ivExchange: ImageView = root.findViewById(R.id.iv_exchange)
    val ivPreview: ImageView = root.findViewById(R.id.iv_preview)
    val ivSelectImage: PhotoClickImageView = root.findViewById(R.id.iv_select_image)
    val languageSelector: View = root.findViewById(R.id.language_selector)
    val overlay: ImageView = root.findViewById(R.id.overlay)
    val previewContainer: CameraView = root.findViewById(R.id.preview_container)
    val progress: View = root.findViewById(R.id.progress)
    /**
     * In CameraScreenTest this checkbox switches the torch in the camera state but opens
     * ContrastActivity in a successful result state.
     */
    val torchSelector: AntiShakeCheckBox = root.findViewById(R.id.torch_selector)
    val tvSourceLanguage: TextView = root.findViewById(R.id.tv_source_language)
    val tvTargetLanguage: TextView = root.findViewById(R.id.tv_target_language)

    companion object {
        // bind does no inflation; the caller supplies the view it already has.
        fun bind(view: View) = CameraFragmentBinding(view)
    }
}
