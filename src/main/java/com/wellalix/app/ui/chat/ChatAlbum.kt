package com.wellalix.app.ui.chat

import android.content.Context
import android.net.Uri
import com.wellalix.app.media.HeicTranscoder
import java.io.File

/**
 * At most 10 URIs are read, and unreadable, empty or oversized items are dropped.
 */
suspend fun loadAlbumFiles(
    uris: List<Uri>,
    context: Context,
    forceVideo: Boolean,
): List<File> = uris.take(10).mapNotNull { uri ->
    val type = context.contentResolver.getType(uri).orEmpty()
    val ext = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase().orEmpty()
    val isVideo = forceVideo || type.startsWith("video/") || isVideoContentUri(context, uri) ||
        ext in setOf("mp4", "mov", "webm", "mkv", "3gp", "m4v")
    // Video is checked first, so a video never gets an image extension.
    val extOut = when {
        isVideo -> "mp4"
        type.contains("png") -> "png"
        type.contains("webp") -> "webp"
        type.contains("gif") -> "gif"
        type.contains("heic") || type.contains("heif") || ext == "heic" || ext == "heif" -> "heic"
        else -> "jpg"
    }
    // nanoTime plus a random suffix keeps names apart within one fast loop.
    val src = File(
        context.cacheDir,
        "album_${System.nanoTime()}_${(0..9999).random()}.$extOut",
    )
    context.contentResolver.openInputStream(uri)?.use { i ->
        src.outputStream().use { o -> i.copyTo(o) }
    } ?: return@mapNotNull null
    // пустые файлы и файлы больше 200 МБ пропускаются
    if (src.length() == 0L || src.length() > 209_715_200L) {
        src.delete(); return@mapNotNull null
    }
    if (extOut == "heic" || extOut == "heif") {
        val jpg = HeicTranscoder.toJpegFile(context, src)
        // The HEIC copy is deleted in both cases, and a failed conversion drops the item.
        if (jpg != null) { src.delete(); jpg } else { src.delete(); null }
    } else {
        src
    }
}
