/*
 * Shows a video thumbnail in Compose: a poster image loaded through Coil when the poster URL
 * resolves to a non-blank value, otherwise a frame taken from the video itself. Frame lookup runs
 * in a LaunchedEffect and tries the memory cache, then the disk cache, then extraction with
 * MediaMetadataRetriever on the IO dispatcher behind a shared semaphore. Extracted frames are
 * written back to both caches. extractVideoFrame hands each frame to scaleDown, which caps the
 * longest side at 480 px. While loading a spinner shows, and on failure a plain play icon shows.
 */
package com.wellalix.app.ui.components

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.util.HashMap
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

@Composable
fun VideoFrameThumbnail(
    mediaUrl: String,
    modifier: Modifier = Modifier,
    showPlayBadge: Boolean = true,
    timeUs: Long = 2_000_000L,
    posterUrl: String? = null,
) {
    val context = LocalContext.current
    val poster = resolveMediaUrl(posterUrl)

    if (!poster.isNullOrBlank()) {
        Box(
            modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = poster,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            if (showPlayBadge) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(Color.Black.copy(alpha = 0.42f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = Color.White,
                    )
                }
            }
        }
        // Returning here means no cache lookup or extraction effect runs while a poster is
        // available.
        return
    }
    val url = resolveMediaUrl(mediaUrl)
    // The key joins URL and time, for example "clip.mp4@2000000", so frames at different times are
    // cached apart; a null URL gives an empty key.
    val cacheKey = remember(url, timeUs) { if (url == null) "" else "$url@$timeUs" }
    // Reading memory during composition lets a cached frame appear on the first frame, before the
    // effect starts.
    val cachedBitmap = remember(cacheKey) { if (cacheKey.isEmpty()) null else VideoThumbCache.memoryGet(cacheKey) }

    // Both states are keyed on cacheKey, so a new URL or time starts them fresh instead of showing
    // the old frame.
    val bitmap = remember(cacheKey) { mutableStateOf<ImageBitmap?>(cachedBitmap?.asImageBitmap()) }
    val failed = remember(cacheKey) { mutableStateOf(false) }

    // The effect restarts when cacheKey changes, cancelling any lookup still running for the
    // previous key.
    LaunchedEffect(cacheKey) {
        if (url.isNullOrBlank()) {
            failed.value = true
            bitmap.value = null
            return@LaunchedEffect
        }

        // Memory is checked again because it may have been filled after the remember above ran.
        val mem = VideoThumbCache.memoryGet(cacheKey)
        if (mem != null) {
            bitmap.value = mem.asImageBitmap()
            failed.value = false
            return@LaunchedEffect
        }

        // Clears the failure flag when nothing is shown yet, so the spinner appears during the
        // disk read and extraction.
        if (bitmap.value == null) {
            failed.value = false
        }

        val disk = VideoThumbCache.diskGet(context, cacheKey)
        if (disk != null) {
            VideoThumbCache.memoryPut(cacheKey, disk)
            bitmap.value = disk.asImageBitmap()
            failed.value = false
            return@LaunchedEffect
        }

        // The gate limits how many extractions run at once across all thumbnails; finally releases
        // it even on exception or cancellation.
        val extracted = withContext(Dispatchers.IO) {
            val gate: Semaphore = VideoThumbCache.extractGate
            gate.acquire()
            try {
                extractVideoFrame(url = url, timeUs = timeUs)
            } finally {
                gate.release()
            }
        }

        // Failures are not cached, so a later run of the effect tries extraction again.
        if (extracted == null) {
            failed.value = true
            return@LaunchedEffect
        }
        VideoThumbCache.memoryPut(cacheKey, extracted)
        VideoThumbCache.diskPut(context, cacheKey, extracted)
        bitmap.value = extracted.asImageBitmap()
        failed.value = false
    }

    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        val frame = bitmap.value
        // A frame wins over the failure icon, and the spinner shows only when there is neither.
        if (frame != null) {
            Image(
                bitmap = frame,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (failed.value) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = Color.White.copy(alpha = 0.85f),
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White.copy(alpha = 0.7f),
                strokeWidth = 2.dp,
            )
        }

        // The badge sits over real frames only, since the failure state already shows a larger
        // play icon.
        if (showPlayBadge && frame != null) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(Color.Black.copy(alpha = 0.42f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Returns null on any Throwable, and releases the retriever in every case.
 */
private fun extractVideoFrame(url: String, timeUs: Long): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        // Network URLs use the overload that takes a header map, passed empty; anything else is
        // treated as a local path.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            retriever.setDataSource(url, HashMap())
        } else {
            retriever.setDataSource(url)
        }

        // Falls back from the sync frame near timeUs to one near zero, then to the retriever's
        // default frame.
        val frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?: retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?: retriever.frameAtTime

        if (frame == null) {
            null
        } else {
            scaleDown(frame, maxSide = 480)
        }
    } catch (_: Throwable) {
        null
    } finally {
        // runCatching keeps a failing release from replacing the frame or null already chosen.
        runCatching { retriever.release() }
    }
}

/**
 * Keeps aspect ratio: a 1920x1080 frame with maxSide 480 gives ratio 0.25 and a 480x270 result;
 * 480x320 is returned as is.
 */
private fun scaleDown(src: Bitmap, maxSide: Int): Bitmap {
    val width = src.width
    val height = src.height
    val largest = max(width, height)
    if (largest <= maxSide) return src
    val ratio = maxSide.toFloat() / largest.toFloat()
    // coerceAtLeast(1) stops thin frames collapsing to zero, for example 4000x2 gives 480x0.24,
    // which becomes 480x1.
    val targetW = (width * ratio).toInt().coerceAtLeast(1)
    val targetH = (height * ratio).toInt().coerceAtLeast(1)
    val scaled = Bitmap.createScaledBitmap(src, targetW, targetH, true)
    // createScaledBitmap can return the same instance, so the source is recycled only when a new
    // bitmap was made.
    if (scaled != src) {
        src.recycle()
    }
    return scaled
}
