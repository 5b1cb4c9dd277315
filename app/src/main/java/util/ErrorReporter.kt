package util

import android.content.Context
import android.util.Log

/**
 * Logs a failed action with the state it happened in and its error.
 */
object ErrorReporter {
    fun report(context: Context, event: String, status: Int, error: Throwable?) {
        // A null error logs just the event and its status.
        Log.w("ErrorReporter", "$event status=$status", error)
    }
}
