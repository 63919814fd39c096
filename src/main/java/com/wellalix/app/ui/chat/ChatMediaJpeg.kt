/*
 * Streams the picked content into a cache copy that HeicTranscoder turns into a JPEG file,
 * returned as a file URI.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import android.net.Uri
import com.wellalix.app.media.HeicTranscoder
import java.io.File

/** Конвертация в JPEG через временный файл в кэше. */
suspend fun toJpegUri(context: Context, uri: Uri): Uri? {
    val src = File(context.cacheDir, "edit_${System.currentTimeMillis()}.heic")
    // When no stream opens, null is returned before any conversion.
    context.contentResolver.openInputStream(uri)?.use { i ->
        src.outputStream().use { o -> i.copyTo(o) }
    } ?: return null
    val out = HeicTranscoder.toJpegFile(context, src)
    runCatching { src.delete() }
    return out?.let { Uri.fromFile(it) }
}
