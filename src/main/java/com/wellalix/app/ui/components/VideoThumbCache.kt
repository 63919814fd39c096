/*
 * Caches video thumbnail bitmaps keyed by URL in two layers: an in-memory LRU bounded by total
 * kilobytes, and JPEG files under the app cache directory named by a URL hash. One mutex
 * serializes disk reads and writes, which run on the IO dispatcher. A public two-permit semaphore
 * is exposed for limiting frame extractions.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

object VideoThumbCache {
    // LRU по размеру в килобайтах: лимит 16 МБ.
    private val memory = object : LruCache<String, Bitmap>(16 * 1024) {
        // Sizes are in KB to match the 16 * 1024 limit, and each entry counts at least 1. For
        // example, a 230400-byte bitmap counts as 225.
        override fun sizeOf(key: String, value: Bitmap): Int =
            (value.byteCount / 1024).coerceAtLeast(1)
    }
    private val diskMutex = Mutex()
    /** Ограничивает число одновременных извлечений кадра. */
    val extractGate = Semaphore(2)

    fun memoryGet(url: String): Bitmap? = synchronized(memory) { memory.get(url) }
    fun memoryPut(url: String, bmp: Bitmap) { synchronized(memory) { memory.put(url, bmp) } }

    private fun keyHash(url: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
        // The SHA-256 hex string has 64 characters, and only the first 40 form the file name.
        return d.joinToString("") { "%02x".format(it) }.take(40)
    }

    private fun diskFile(context: Context, url: String): File {
        val dir = File(context.cacheDir, "video_thumbs").apply { mkdirs() }
        return File(dir, "${keyHash(url)}.jpg")
    }

    suspend fun diskGet(context: Context, url: String): Bitmap? = diskMutex.withLock {
        withContext(Dispatchers.IO) {
            val f = diskFile(context, url)
            // Missing files and files under 32 bytes are reported as absent without decoding.
            if (!f.isFile || f.length() < 32L) return@withContext null
            runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
        }
    }

    suspend fun diskPut(context: Context, url: String, bmp: Bitmap) = diskMutex.withLock {
        withContext(Dispatchers.IO) {
            // Write or compression failures are caught here and returned as a failed Result.
            runCatching {
                val f = diskFile(context, url)
                f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 78, it) }
            }
        }
    }
}
