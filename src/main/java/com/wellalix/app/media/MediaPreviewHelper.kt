/*
 * Builds a small JPEG preview and the pixel size of a local image or video file. capture picks the
 * image or video path from the type hint, mime type or file extension. Each path decodes one
 * bitmap, shrinks it with scaleDown to at most 480 pixels on its longer side, and encodes it with
 * toJpeg. An exception inside either path yields an empty MediaPreviewMeta.
 */
package com.wellalix.app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.ByteArrayOutputStream
import java.io.File

object MediaPreviewHelper {
    fun capture(file: File, mime: String = "", typeHint: String = ""): MediaPreviewMeta {
        // Anything that is not a regular file, or is under 32 bytes, gets an empty result.
        if (!file.isFile || file.length() < 32L) return MediaPreviewMeta()
        // A non-blank typeHint wins over mime, and lowercasing lets "Video/MP4" match.
        val hint = typeHint.ifBlank { mime }.lowercase()
        val ext = file.name.lowercase().substringAfterLast('.', "")
        return when {
            // The video branch is tested first, so a video extension wins even over an image hint:
            // "image/png" with "a.mp4" goes to captureVideo.
            hint.startsWith("video/") || hint == "video" || hint == "video_note" ||
                ext in setOf("mp4", "mov", "webm", "mkv", "3gp", "m4v") -> captureVideo(file)
            hint.startsWith("image/") || hint == "image" ||
                ext in setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "heif") -> captureImage(file)
            else -> MediaPreviewMeta()
        }
    }

    private fun captureImage(file: File): MediaPreviewMeta = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        // The bounds pass allocates no pixels, and an unreadable header leaves the sizes below 2.
        if (w < 2 || h < 2) return MediaPreviewMeta()
        // Subsample so the decoded bitmap stays near the preview size
        var sample = 1
        // Halves until the longer side fits 960: for 4000x3000, sample 8 decodes about 500x375,
        // which scaleDown then takes to 480x360.
        while (maxOf(w, h) / sample > 960) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // If the full decode fails, the size read from the header is still reported.
        val decoded = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return MediaPreviewMeta(width = w, height = h)
        val thumb = scaleDown(decoded, 480)
        val jpeg = thumb.toJpeg(82)
        // The thumbnail may be the same object as decoded, so it is recycled only when it is a
        // separate bitmap.
        if (thumb !== decoded) thumb.recycle()
        decoded.recycle()
        // Width and height are the source dimensions, not the thumbnail's.
        MediaPreviewMeta(thumbJpeg = jpeg, width = w, height = h)
    }.getOrElse { MediaPreviewMeta() }

    private fun captureVideo(file: File): MediaPreviewMeta = runCatching {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(file.absolutePath)
            var w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            var h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            val durMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            // The frame time is in microseconds, half the duration capped at 2 s: 10 s gives
            // 1,000,000 and 800 ms gives 400,000. Clips under 500 ms use time 0.
            val frameUs = when {
                durMs <= 0L -> 0L
                durMs < 500L -> 0L
                else -> ((durMs.coerceAtMost(2000L)) * 1000L) / 2
            }
            // Takes the nearest sync frame, then the retriever's default frame, and otherwise
            // returns only the metadata size.
            val frame = mmr.getFrameAtTime(frameUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: mmr.frameAtTime
                ?: return MediaPreviewMeta(width = w, height = h)
            // Missing or zero metadata sizes fall back to the frame's own size.
            if (w <= 0) w = frame.width
            if (h <= 0) h = frame.height
            val thumb = scaleDown(frame, 480)
            val jpeg = thumb.toJpeg(78)
            if (thumb !== frame) thumb.recycle()
            frame.recycle()
            MediaPreviewMeta(thumbJpeg = jpeg, width = w, height = h)
        } finally {
            // Release runs on every exit, and its own failure is swallowed so it cannot replace
            // the result.
            runCatching { mmr.release() }
        }
    }.getOrElse { MediaPreviewMeta() }

    private fun scaleDown(src: Bitmap, maxSide: Int): Bitmap {
        val w = src.width
        val h = src.height
        // The floor of 1 avoids dividing by zero for an empty bitmap.
        val side = maxOf(w, h).coerceAtLeast(1)
        if (side <= maxSide) return src
        // For 1920x1080, the scale is 0.25, giving 480x270.
        val scale = maxSide.toFloat() / side
        val nw = (w * scale).toInt().coerceAtLeast(1)
        val nh = (h * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, nw, nh, true)
    }

    private fun Bitmap.toJpeg(quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }
}
