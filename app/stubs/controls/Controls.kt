// Part of the camera device's stand-in: the camera settings its callers name.
package controls

/**
 * CameraView only stores these values; none of them changes what open() or takePicture() do.
 */
enum class AudioMode { OFF }

enum class CameraEngine { CAMERA2 }

enum class CaptureMode { PICTURE }

enum class Facing { BACK }

enum class FlashMode { OFF, TORCH }

enum class GridMode { OFF, DRAW_3X3 }

enum class PreviewType { GL_SURFACE }
