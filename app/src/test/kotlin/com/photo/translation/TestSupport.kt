package com.photo.translation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import translationserver.TranslationServer
import java.io.File
import java.time.Duration

/** What the tests share: the translation stand-in, pictures of printed text, and waiting on the app. */
object TestSupport {
    const val PORT = 8089
    /**
     * The server starts at most once per JVM, on the first startServer() call, and stays bound to
     * PORT for later tests in the same process.
     */
    private val server by lazy { TranslationServer.start(PORT) }

    fun startServer() {
        // Reading the property is what triggers the lazy start.
        server
    }

    /** Dark lines of text on a light colour, shaped as the screen (320 x 470) is. */
    fun textPicture(vararg lines: String): Bitmap {
        // 480 x 705 is 1.5 times 320 x 470, so the picture keeps the screen's aspect ratio.
        val bitmap = Bitmap.createBitmap(480, 705, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(250, 240, 200))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(20, 20, 20); textSize = 44f }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 30f, 300f + 70 * i, paint) }
        return bitmap
    }

    fun save(bitmap: Bitmap): File = File.createTempFile("scene", ".png").also { file ->
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The file is removed only when the JVM exits.
        file.deleteOnExit()
    }

    /** Lets the clock pass beyond ClickGuard's window. */
    fun pause() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Runs the main looper until done() holds, for at most timeoutMs. */
    fun waitFor(timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling advances the looper's clock so posted work runs, while the sleep gives
            // background work real time to finish; the timeout uses the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
