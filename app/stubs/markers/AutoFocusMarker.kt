// Part of the camera device's stand-in: the focus marker, which draws nothing.
package markers

/**
 * It carries no state; CameraView only stores it.
 */
class AutoFocusMarker
