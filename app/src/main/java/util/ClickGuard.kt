package util

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap

/**
 * Drops repeated clicks: a click on the same view within WINDOW_MS of its last one is rapid.
 */
object ClickGuard {
    private const val WINDOW_MS = 500L
    private val lastClicks = WeakHashMap<View, Long>()

    @Synchronized
    fun check(view: View): Boolean {
        val now = SystemClock.elapsedRealtime()
        // put returns the previous time, so a view's first click is never rapid; rapid clicks also
        // restart the window.
        val last = lastClicks.put(view, now)
        return last != null && now - last < WINDOW_MS
    }
}
