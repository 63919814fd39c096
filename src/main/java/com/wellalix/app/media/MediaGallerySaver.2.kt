package com.wellalix.app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.wellalix.app.ui.components.resolveMediaUrl
import com.wellalix.app.ui.components.resolvePlayableMediaUrl
import dagger.hilt.android.EntryPointAccessors
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

private fun looksLikeSvg(bytes: ByteArray): Boolean {
    // Each byte is mapped to one char, so only ASCII markers in the first 96 bytes matter; leading
    // whitespace is ignored.
    val head = bytes.take(96).map { it.toInt().toChar() }.joinToString("").trimStart().lowercase(Locale.ROOT)
    return (head.startsWith("<?xml") && head.contains("<svg")) || head.startsWith("<svg")
}

/** Re-encodes the image as JPEG, downsampling so the longest side stays within 4096 px. */
private fun encodeGalleryJpeg(bytes: ByteArray): ByteArray? {
    if (bytes.size < 32) return null
    return runCatching {
        val bounds = BitmapFactory.Options()
        var sample = 1
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A bounds-only decode returns null but still fills outWidth and outHeight; they stay
        // non-positive when the bytes are not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        val maxSide = maxOf(bounds.outWidth, bounds.outHeight)
        // Halves the decode size until the longest side fits in 4096 px. For example, a 10000 px
        // side gives sample 4 (10000 → 5000 → 2500), because inSampleSize works best with powers
        // of two.
        while (maxSide / sample > 4096) sample *= 2
        val opts = BitmapFactory.Options()
        opts.inSampleSize = sample
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@runCatching null
        try {
            // Only a starting capacity, estimated from the input size and capped at 8 MiB
            // (8_388_608 = 8 × 1024 × 1024); the stream grows if the JPEG is larger.
            val out = ByteArrayOutputStream((bytes.size / sample).coerceAtMost(8_388_608))
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out) || out.size() < 32) {
                null
            } else {
                out.toByteArray()
            }
        } finally {
            // Recycling in finally frees the bitmap even when compress throws.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }.getOrNull()
}

private fun isHeicLike(sniffed: Sniffed, bytes: ByteArray): Boolean {
    if (sniffed.mime.contains("heic", true) || sniffed.mime.contains("heif", true) ||
        sniffed.ext == "heic" || sniffed.ext == "heif"
    ) {
        return true
    }
    if (bytes.size < 12) return false
    // ISO BMFF "ftyp" box followed by the major brand
    if (bytes[4] == 'f'.code.toByte() && bytes[5] == 't'.code.toByte() &&
        bytes[6] == 'y'.code.toByte() && bytes[7] == 'p'.code.toByte()
    ) {
        val brand = String(bytes, 8, 4, Charsets.US_ASCII).lowercase(Locale.ROOT)
        return brand == "heic" || brand == "heix" || brand == "mif1" || brand == "msf1"
    }
    return false
}

private fun looksLikeHtmlOrJson(bytes: ByteArray): Boolean {
    val head = bytes.take(64).map { it.toInt().toChar() }.joinToString("").trimStart().lowercase(Locale.ROOT)
    return head.startsWith("<!doctype") || head.startsWith("<html") || head.startsWith("{") || head.startsWith("[")
}

private fun imageBoundsOk(bytes: ByteArray): Boolean {
    if (bytes.size < 32) return false
    return runCatching {
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        opts.outWidth > 0 && opts.outHeight > 0
    }.getOrDefault(false)
}

/** Looks for the JPEG end-of-image marker (FF D9) within the last 8 KiB. */
private fun hasJpegEoi(bytes: ByteArray): Boolean {
    val stop = (bytes.size - 8192).coerceAtLeast(0)
    // Starting at size - 2 keeps bytes[i + 1] in range. With fewer than two bytes the range is
    // empty and the result is false.
    for (i in bytes.size - 2 downTo stop) {
        if (bytes[i] == 0xFF.toByte() && bytes[i + 1] == 0xD9.toByte()) return true
    }
    return false
}

/** Looks for the PNG "IEND" chunk within the last 8 KiB. */
private fun hasPngIend(bytes: ByteArray): Boolean {
    val stop = (bytes.size - 8192).coerceAtLeast(0)
    // In a complete PNG, "IEND" is followed only by its 4-byte CRC, so size - 8 is both its
    // expected position and the last index where i + 3 stays in range.
    for (i in bytes.size - 8 downTo stop) {
        if (bytes[i] == 'I'.code.toByte() && bytes[i + 1] == 'E'.code.toByte() &&
            bytes[i + 2] == 'N'.code.toByte() && bytes[i + 3] == 'D'.code.toByte()
        ) {
            return true
        }
    }
    return false
}

private fun isDecodableMedia(bytes: ByteArray, sniffed: Sniffed): Boolean {
    if (bytes.size < 32) return false
    return when (sniffed.kind) {
        // A GIF whose bounds fail to decode is still accepted on its "GI" header. Video and audio
        // are judged only by a minimum size.
        MediaKind.IMAGE -> imageBoundsOk(bytes) ||
            (sniffed.ext == "gif" && bytes.size >= 14 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte())
        MediaKind.VIDEO -> bytes.size >= 512
        MediaKind.AUDIO -> bytes.size >= 256
        MediaKind.UNKNOWN -> false
    }
}

/** Detects the media type from magic bytes, falling back to the mime hint and then the file name. */
private fun sniffMime(bytes: ByteArray, mimeHint: String, nameHint: String): Sniffed {
    val n = bytes.size
    var ext = "jpg"
    // Magic bytes are checked before any hint, so the content wins over a mislabelled mime type or
    // file name.
    if (n >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()) {
        return Sniffed("image/jpeg", "jpg", MediaKind.IMAGE)
    }
    if (n >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() &&
        bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte()
    ) {
        return Sniffed("image/png", "png", MediaKind.IMAGE)
    }
    if (n >= 6 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() && bytes[2] == 'F'.code.toByte()) {
        return Sniffed("image/gif", "gif", MediaKind.IMAGE)
    }
    if (n >= 12 && bytes[0] == 'R'.code.toByte() && bytes[1] == 'I'.code.toByte() &&
        bytes[2] == 'F'.code.toByte() && bytes[3] == 'F'.code.toByte() &&
        bytes[8] == 'W'.code.toByte() && bytes[9] == 'E'.code.toByte()
    ) {
        return Sniffed("image/webp", "webp", MediaKind.IMAGE)
    }
    if (n >= 12 && bytes[4] == 'f'.code.toByte() && bytes[5] == 't'.code.toByte() &&
        bytes[6] == 'y'.code.toByte() && bytes[7] == 'p'.code.toByte()
    ) {
        // The brand sits at offset 8, after the box size and "ftyp". Non-HEIF brands are split by
        // hint: an audio hint or a .m4a name means audio, an image hint means HEIC, and anything
        // else means MP4 video.
        return when (String(bytes, 8, 4, Charsets.US_ASCII).lowercase(Locale.ROOT)) {
            "heic", "heif", "heix", "hevc", "mif1", "msf1" -> Sniffed("image/heic", "heic", MediaKind.IMAGE)
            else -> {
                val hint = mimeHint.lowercase(Locale.ROOT)
                if (hint.startsWith("audio/") || nameHint.lowercase(Locale.ROOT).endsWith(".m4a")) {
                    Sniffed("audio/mp4", "m4a", MediaKind.AUDIO)
                } else if (hint.startsWith("image/")) {
                    Sniffed("image/heic", "heic", MediaKind.IMAGE)
                } else {
                    Sniffed("video/mp4", "mp4", MediaKind.VIDEO)
                }
            }
        }
    }
    // EBML header (WebM / Matroska)
    if (n >= 4 && bytes[0] == 0x1A.toByte() && bytes[1] == 0x45.toByte()) {
        return Sniffed("video/webm", "webm", MediaKind.VIDEO)
    }
    // Drops parameters such as "; charset=..." before comparing.
    val mime = mimeHint.lowercase(Locale.ROOT).substringBefore(';').trim()
    // When the hint names no media type, only the file extension decides. An unknown extension
    // yields UNKNOWN, which isDecodableMedia always rejects.
    if (!mime.startsWith("image/") && !mime.startsWith("video/") && !mime.startsWith("audio/")) {
        return when (nameHint.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> Sniffed("image/jpeg", "jpg", MediaKind.IMAGE)
            "png" -> Sniffed("image/png", "png", MediaKind.IMAGE)
            "gif" -> Sniffed("image/gif", "gif", MediaKind.IMAGE)
            "webp" -> Sniffed("image/webp", "webp", MediaKind.IMAGE)
            "mp4", "mov", "m4v" -> Sniffed("video/mp4", "mp4", MediaKind.VIDEO)
            "webm" -> Sniffed("video/webm", "webm", MediaKind.VIDEO)
            "m4a", "aac" -> Sniffed("audio/mp4", "m4a", MediaKind.AUDIO)
            else -> Sniffed("application/octet-stream", "bin", MediaKind.UNKNOWN)
        }
    }
    // Returns null for types the platform map lacks. If no substring below matches either, ext
    // keeps its initial "jpg".
    val fromMap = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
    if (fromMap == null) {
        if (mime.contains("png")) {
            ext = "png"
        } else if (mime.contains("webp")) {
            ext = "webp"
        } else if (mime.contains("gif")) {
            ext = "gif"
        } else if (mime.contains("webm")) {
            ext = "webm"
        } else if (mime.startsWith("video/")) {
            ext = "mp4"
        } else if (mime.startsWith("audio/")) {
            ext = "m4a"
        }
    } else {
        ext = fromMap
    }
    // Any media mime that is not video or audio is treated as an image.
    val kind = if (mime.startsWith("video/")) {
        MediaKind.VIDEO
    } else if (mime.startsWith("audio/")) {
        MediaKind.AUDIO
    } else {
        MediaKind.IMAGE
    }
    return Sniffed(mime, ext, kind)
}

private fun ensureExtension(nameHint: String, ext: String): String {
    // Without a dot the whole hint is the base. For example, "my photo.png" with ext "jpg" becomes
    // "my_photo.jpg".
    val base = nameHint.substringBeforeLast('.').ifBlank { "qchat_${System.currentTimeMillis()}" }
    return Regex("[^A-Za-z0-9._-]").replace(base, "_") + "." + ext
}

/** Returns a callback that downloads the media and saves it to the gallery, showing progress in the overlay. */
@Composable
fun rememberSaveMediaToGallery(): (url: String, mimeHint: String, messageId: Long?, onResult: (String) -> Unit) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saver = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            MediaGallerySaverEntryPoint::class.java,
        ).mediaGallerySaver()
    }
    // Keyed on saver, scope and context so recompositions reuse the same callback.
    return remember(saver, scope, context) {
        { url, mimeHint, messageId, onResult ->
            scope.launch {
                val savingMsg = if (mimeHint.startsWith("video/")) "Сохранение видео…" else "Сохранение фото…"
                withContext(Dispatchers.Main) {
                    MediaSaveOverlayHost.show(savingMsg)
                    Toast.makeText(context.applicationContext, savingMsg, Toast.LENGTH_SHORT).show()
                }
                delay(48L)
                // Tries the playable URL first, then the plain resolved URL, then the raw input.
                val canonical = resolvePlayableMediaUrl(url, messageId) ?: resolveMediaUrl(url) ?: url
                // An explicit video or image hint wins. Otherwise the URL's extension decides, and
                // a blank hint falls back to JPEG.
                val effectiveMime = when {
                    mimeHint.startsWith("video/") -> mimeHint
                    mimeHint.startsWith("image/") -> mimeHint
                    canonical.contains(".webp", true) -> "image/webp"
                    canonical.contains(".png", true) -> "image/png"
                    canonical.contains(".gif", true) -> "image/gif"
                    else -> mimeHint.ifBlank { "image/jpeg" }
                }
                val result = try {
                    withTimeout(90_000L) {
                        saver.saveFromUrl(
                            canonical,
                            effectiveMime,
                            "qchat_${System.currentTimeMillis()}",
                            messageId,
                            { pct ->
                                Handler(Looper.getMainLooper()).post {
                                    MediaSaveOverlayHost.update(pct)
                                }
                            },
                        )
                    }
                } catch (e: TimeoutCancellationException) {
                    MediaGallerySaver.Result.Err("Слишком долго — проверьте сеть и попробуйте ещё раз")
                } catch (t: Throwable) {
                    MediaGallerySaver.Result.Err(t.message ?: "Не удалось сохранить")
                }
                if (result is MediaGallerySaver.Result.Ok) {
                    withContext(Dispatchers.Main) {
                        MediaSaveOverlayHost.update(100, "Готово")
                    }
                    // Keeps the "done" state visible briefly before the overlay hides.
                    delay(450L)
                }
                withContext(Dispatchers.Main) {
                    MediaSaveOverlayHost.hide()
                }
                val msg = when (result) {
                    is MediaGallerySaver.Result.Ok ->
                        "Сохранено в галерею"
                    is MediaGallerySaver.Result.Err -> result.message
                }
                withContext(Dispatchers.Main) {
                    Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show()
                }
                onResult(msg)
            }
        }
    }
}
