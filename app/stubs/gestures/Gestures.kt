// Part of the camera device's stand-in: the gestures and the actions mapped to them.
package gestures

/**
 * mapGesture only records each pair; nothing here acts on a gesture.
 */
enum class Gesture { TAP, LONG_TAP, PINCH }

enum class GestureAction { AUTO_FOCUS, NONE, ZOOM }
