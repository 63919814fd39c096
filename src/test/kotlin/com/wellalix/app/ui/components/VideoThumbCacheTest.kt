/*
 * Tests VideoThumbCache's two layers under Robolectric with native graphics, so the bitmaps have
 * real pixels. The first test fills the memory layer and then the disk layer under one URL. The
 * second test overwrites the stored file and expects a read miss.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The video-thumbnail side of the media cache (job M3): memory first, then disk. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoThumbCacheTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val url = "https://media.example/v/1.mp4"

    @Test
    fun `M3 warms thumbnails in memory and on disk`() = runBlocking {
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        assertNull(VideoThumbCache.memoryGet(url))
        VideoThumbCache.memoryPut(url, frame)
        assertSame(frame, VideoThumbCache.memoryGet(url))
        // The memory put does not reach disk, because diskGet still misses after it, so each layer
        // is written separately.
        assertNull(VideoThumbCache.diskGet(context, url))
        VideoThumbCache.diskPut(context, url, frame)
        val fromDisk = VideoThumbCache.diskGet(context, url)!!
        // Only the size is compared, because unlike the memory read the disk read is not checked
        // for identity.
        assertEquals(64 to 48, fromDisk.width to fromDisk.height)
    }

    @Test
    fun a_truncated_disk_entry_counts_as_missing() = runBlocking {
        val other = "https://media.example/v/2.mp4"
        VideoThumbCache.diskPut(context, other, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // Every file in the cache's video_thumbs folder is overwritten with ten zero bytes, so the
        // entry no longer decodes and the read must return null rather than throw.
        File(context.cacheDir, "video_thumbs").listFiles()!!.forEach { it.writeBytes(ByteArray(10)) }
        assertNull(VideoThumbCache.diskGet(context, other))
    }
}
