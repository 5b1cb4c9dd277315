// Part of the camera device's stand-in: a taken picture, as encoded image bytes.
package com.cylerex.translate.camera.view

/**
 * data holds the scene file's bytes exactly as read, with no decoding or size check.
 */
class PictureResult(val data: ByteArray) {
    class PictureOptions
}

/**
 * reason is one of the REASON constants below.
 */
class CameraException(message: String, val reason: Int) : Exception(message) {
    companion object {
        const val REASON_FAILED_TO_CONNECT = 1
        const val REASON_PICTURE_FAILED = 2
    }
}
