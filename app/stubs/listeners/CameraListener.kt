// Part of the camera device's stand-in: what the camera tells its listeners.
package listeners

import com.cylerex.translate.camera.view.CameraException
import com.cylerex.translate.camera.view.PictureResult

/**
 * Both callbacks do nothing by default, so a listener overrides only the one it needs.
 */
abstract class CameraListener {
    open fun onCameraError(exception: CameraException) {}

    open fun onPictureTaken(result: PictureResult) {}
}
