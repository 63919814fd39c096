package com.wellalix.app.media

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.stubserver.StubServer
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sent/received media cache (job M3) against the replacement server's /uploads, found through [BackendUrl]. */
@RunWith(RobolectricTestRunner::class)
class LocalMediaCacheTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
    }

    @After
    fun tearDown() = server.stop()

    /** Puts [bytes] on the server under uploads/voice and returns its relative URL, as messages carry it. */
    private fun upload(name: String, bytes: ByteArray): Pair<String, File> {
        val f = File(server.store.dataDir, "uploads/voice/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return "/uploads/voice/$name" to f
    }

    /** An m4a head ("ftyp" at byte 4) padded past the cache's 64-byte floor. */
    private val m4a = byteArrayOf(0, 0, 0, 0x18) + "ftypM4A ".toByteArray() + ByteArray(100) { it.toByte() }

    @Test
    fun `M3 fetches media once, then serves and invalidates the local copy`() = runBlocking {
        val (url, onServer) = upload("a1.m4a", m4a)
        val local = LocalMediaCache.ensureDownloaded(context, 501L, url)!!
        assertArrayEquals(m4a, File(URI(local)).readBytes())
        onServer.delete() // the second time comes from the cache, not the server
        assertEquals(local, LocalMediaCache.ensureDownloaded(context, 501L, url))
        assertEquals(local, LocalMediaCache.resolve(null, server.baseUrl + url + "?v=2"))
        LocalMediaCache.invalidate(context, 501L, url)
        assertFalse(File(URI(local)).exists())
        assertNull(LocalMediaCache.resolve(501L, url))
    }

    @Test
    fun `media whose name has no extension after a dot earlier in its URL is cached`() = runBlocking {
        // The dot before the last slash stands where a host name's dot (media.example.com/uploads/...) would.
        val (url, _) = upload("2024.06/note", m4a)
        val local = LocalMediaCache.ensureDownloaded(context, 504L, url)!!
        assertArrayEquals(m4a, File(URI(local)).readBytes())
    }

    @Test
    fun a_body_that_is_no_media_or_a_missing_file_leaves_nothing_behind() = runBlocking {
        val before = LocalMediaCache.dir(context).list()!!.toSet()
        val (html, _) = upload("page.m4a", ("<!DOCTYPE html><html>" + "x".repeat(100)).toByteArray())
        assertNull(LocalMediaCache.ensureDownloaded(context, 502L, html))
        assertNull(LocalMediaCache.ensureDownloaded(context, 503L, "/uploads/voice/none.m4a"))
        assertEquals(before, LocalMediaCache.dir(context).list()!!.toSet())
    }
}
