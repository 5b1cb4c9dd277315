/*
 * Static helpers for a plain-text clipboard copy, a connectivity check, a preference write and a
 * LocaleListCompat built from tag lists.
 */
package util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import androidx.core.os.LocaleListCompat

object ClipboardHelper {
    fun copy(context: Context, label: String, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    fun isNetworkAvailable(context: Context?): Boolean {
        // A null context or a missing service makes the result false.
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /**
     * Saves into the "prefer_camera" preferences that CameraFragment.readLanguage reads.
     */
    fun save(context: Context, key: String, value: String) {
        // apply() makes the value visible in memory at once but writes it to disk asynchronously.
        context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /**
     * The lists are flattened and comma-joined, so ["en","es"] and ["ja"] give "en,es,ja".
     */
    fun languages(vararg tags: List<String>): LocaleListCompat =
        LocaleListCompat.forLanguageTags(tags.flatMap { it }.joinToString(","))
}
