/*
 * Inflates activity_test and finds its five views once, at construction, so a missing id or a
 * wrong type fails as soon as inflate is called.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.cylerex.translate.camera.view.CameraView
import com.photo.translation.R

/**
 * The views of activity_test.
 */
class ActivityTestBinding private constructor(val root: View) {
    val camera: CameraView = root.findViewById(R.id.camera)
    val originalImage: ImageView = root.findViewById(R.id.original_image)
    val resultImage: ImageView = root.findViewById(R.id.result_image)
    val takePictureButton: View = root.findViewById(R.id.take_picture_button)
    val pickImageButton: View = root.findViewById(R.id.pick_image_button)

    companion object {
        // Inflated without a parent, the root comes back unattached for the caller to place.
        fun inflate(inflater: LayoutInflater) = ActivityTestBinding(inflater.inflate(R.layout.activity_test, null))
    }
}
