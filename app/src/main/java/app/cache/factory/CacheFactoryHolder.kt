/*
 * Builds a RenderCallback by constructing an OverlayRenderer from the supplied Android Context.
 */
package app.cache.factory

import android.content.Context
import ocr.overlay.OverlayRenderer
import ocr.overlay.RenderCallback

class CacheFactoryHolder {

    companion object Factory {

        fun create(context: Context): RenderCallback {
            // Each call constructs a new OverlayRenderer, so callers never share one instance.
            return OverlayRenderer(context)
        }
    }
}
