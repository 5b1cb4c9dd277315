package source

/**
 * CameraSource forwards picture data, picture failures and other camera errors here.
 */
interface CaptureListener {
    fun cameraInitializeFail(exception: Exception)
    fun onPicturetaked(data: ByteArray, dpi: Int)
    fun onPicturetakeFail(exception: Exception)

    /**
     * 0: the torch is on, 1: it is off.
     */
    fun onStatusChange(status: Int)
}
