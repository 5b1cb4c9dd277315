// Stand-in for the outside recognition service's client: it hands the picture to Debian's Tesseract
// and answers the JSON of a VisionRecognizeResult, as the service does.
package com.hiservice.connect

import android.graphics.Bitmap
import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.gson.Gson
import java.io.File
import java.util.Locale

object HiServiceConnection

private data class Corner(val x: Int, val y: Int)
private data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * The corners go clockwise on screen, starting at the top left.
     */
    fun corners() = listOf(Corner(left, top), Corner(right, top), Corner(right, bottom), Corner(left, bottom))
}
private class LineOut(val linePoint: List<Corner>)
private class BlockOut(val text: String, val rect: Box, val blockCorners: List<Corner>, val lines: List<LineOut>)
private class ResultOut(val code: Int, val msg: String, val blocks: List<BlockOut>)

/**
 * Takes extra_bitmap and extra_source_language; answers extra_vision_result: code 0 and Tesseract's
 * blocks in reading order, or a non-zero code with no blocks when the language is missing or the run fails.
 */
fun HiServiceConnection.textChooseRecognize(bundle: Bundle): Bundle {
    val bitmap = bundle.getParcelable<Bitmap>("extra_bitmap")
    /**
     * Tesseract names its languages by three-letter codes, so the tag is converted first, e.g.
     * "en" becomes "eng".
     */
    val language = Locale.forLanguageTag(bundle.getString("extra_source_language", "")).isO3Language
    /**
     * The first line of the --list-langs output is a header, so it is dropped before matching.
     */
    val result = if (bitmap == null || language !in run("tesseract", "--list-langs").orEmpty().lines().drop(1)) {
        ResultOut(1, "language $language is not installed", emptyList())
    } else {
        val image = File.createTempFile("recognize", ".png")
        try {
            image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Using "stdout" as the output base makes tesseract write the TSV to standard output;
            // a non-zero exit gives null and code 2.
            run("tesseract", image.path, "stdout", "-l", language, "tsv")?.let { ResultOut(0, "", blocks(it)) }
                ?: ResultOut(2, "tesseract failed", emptyList())
        } finally {
            // The temporary image is deleted whether or not tesseract succeeds.
            image.delete()
        }
    }
    return bundleOf("extra_vision_result" to Gson().toJson(result))
}

private fun run(vararg command: String): String? {
    // Discarding stderr keeps a full error pipe from blocking the process; stdout is read to the
    // end before waitFor.
    val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val output = process.inputStream.bufferedReader().readText()
    return if (process.waitFor() == 0) output else null
}

/** Tesseract's TSV rows: level, page, block, paragraph, line, word, left, top, width, height, conf, text. */
private fun blocks(tsv: String): List<BlockOut> {
    // The header row is dropped, and rows with fewer than 12 fields, such as a trailing empty
    // line, are skipped.
    val rows = tsv.lines().drop(1).map { it.split('\t') }.filter { it.size >= 12 }
    // Level 2 rows are blocks, 4 are lines and 5 are words; a block without a non-blank word is
    // dropped.
    return rows.filter { it[0] == "2" }.mapNotNull { blockRow ->
        val inBlock = rows.filter { it[2] == blockRow[2] }
        val lines = inBlock.filter { it[0] == "4" }.mapNotNull { lineRow ->
            val words = inBlock.filter { it[0] == "5" && it[3] == lineRow[3] && it[4] == lineRow[4] && it[11].isNotBlank() }
            if (words.isEmpty()) null else box(lineRow) to words.joinToString(" ") { it[11].trim() }
        }
        if (lines.isEmpty()) return@mapNotNull null
        val rect = box(blockRow)
        // The block's text is its lines joined by spaces, and each line keeps its own corners.
        BlockOut(lines.joinToString(" ") { it.second }, rect, rect.corners(), lines.map { LineOut(it.first.corners()) })
    }
}

private fun box(row: List<String>): Box {
    // For example, left 30, top 270, width 300, height 40 gives the box (30, 270, 330, 310).
    val (left, top, width, height) = row.subList(6, 10).map { it.toInt() }
    return Box(left, top, left + width, top + height)
}
