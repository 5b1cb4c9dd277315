/*
 * Writes each event to Logcat under the "Analytics" tag; report forwards to logEvent.
 */
package util

import android.content.Context
import android.util.Log

/**
 * Logs the app's analytics events with their parameters.
 */
object AnalyticsHelper {
    fun report(context: Context?, event: String, params: Map<String, String>? = null) =
        logEvent(context, event, params)

    fun logEvent(context: Context?, event: String, params: Map<String, String>?) {
        // Null or empty params log the bare event name; otherwise the map follows, as in "scan
        // {lang=en}".
        Log.i("Analytics", if (params.isNullOrEmpty()) event else "$event $params")
    }
}
