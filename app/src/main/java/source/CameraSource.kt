/*
 * Connects a CameraView to a CaptureListener. setTorch switches the flash and reports the new
 * status, and the inner CameraCallback forwards pictures and sorts errors. mCamera must be
 * assigned before setTorch, or reading the lateinit property throws.
 */
package source

import com.cylerex.translate.camera.view.CameraException
import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.camera.view.PictureResult
import controls.FlashMode
import listeners.CameraListener

/**
 * Drives the camera view for CameraFragment and hands its pictures and errors to captureListener.
 */
class CameraSource {
    lateinit var mCamera: CameraView
    var captureListener: CaptureListener? = null

    fun setTorch(on: Boolean) {
        mCamera.flash = if (on) FlashMode.TORCH else FlashMode.OFF
        captureListener?.onStatusChange(if (on) 0 else 1)
    }

    inner class CameraCallback : CameraListener() {
        override fun onPictureTaken(result: PictureResult) {
            // Only the picture bytes are passed on, with dpi given as 0.
            captureListener?.onPicturetaked(result.data, 0)
        }

        override fun onCameraError(exception: CameraException) {
            // Any reason other than a failed picture is reported as an initialization failure.
            if (exception.reason == CameraException.REASON_PICTURE_FAILED) {
                captureListener?.onPicturetakeFail(exception)
            } else {
                captureListener?.cameraInitializeFail(exception)
            }
        }
    }
}
