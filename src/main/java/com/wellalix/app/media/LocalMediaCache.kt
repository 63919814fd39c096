/*
 * Keeps on-disk copies of media under the app cache and maps both message ids and several forms of
 * each remote URL to a local URI, so callers can show a local file instead of the server one. warm
 * loads a tab-separated index into two in-memory maps once; put, rememberRemote and persist update
 * the maps and, given a Context, rewrite that index. resolve reads only the maps and checks that
 * each cached file still looks like audio, so warm must run first for persisted entries to be
 * found. ensureDownloaded fetches missing media, allowing one download per absolute URL and at
 * most two at once, and records the result through put.
 */
package com.wellalix.app.media

import com.wellalix.app.data.api.BackendUrl
import android.content.Context
import com.wellalix.app.data.local.TokenStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Persistent local copies of media, indexed by message id and by remote URL,
 * so a local file:// can be shown instead of the server URL.
 */
object LocalMediaCache {

    /**
     * Set before the index is read, with a second check under the lock, so the file is read at
     * most once per process, even if that read fails.
     */
    @Volatile
    private var warmed = false

    /**
     * Values are whatever URI or path string callers stored, usually a file: URI.
     */
    private val byMessageId = ConcurrentHashMap<Long, String>()
    private val byRemoteUrl = ConcurrentHashMap<String, String>()

    /** Parallel download workers per process. */
    private val downloadSlots = Semaphore(2)

    /** One in-flight download per remote URL. */
    private val inFlight = ConcurrentHashMap<String, Boolean>()

    /**
     * SupervisorJob keeps one failed background download from cancelling the others launched here.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A getter, so BackendUrl.base is read on every access rather than captured once.
     */
    private val MEDIA_BASE get() = BackendUrl.base

    /**
     * Creates the directory on every call, so callers can write into it without checking.
     */
    fun dir(context: Context): File = File(context.cacheDir, "sent_media").apply { mkdirs() }

    private fun indexFile(context: Context): File = File(dir(context), "index.tsv")

    /** Load persisted path mappings once. */
    fun warm(context: Context) {
        if (warmed) return
        synchronized(this) {
            if (warmed) return
            warmed = true
            runCatching {
                val f = indexFile(context)
                if (!f.isFile) return
                // Each line is expected to be a key and a path; shorter lines are skipped, and
                // entries whose file no longer passes localExists are dropped.
                f.forEachLine { line ->
                    val parts = line.split(*charArrayOf())
                    if (parts.size < 2) return@forEachLine
                    val key = parts[0]
                    val path = parts[1]
                    if (!localExists(path)) return@forEachLine
                    if (key.startsWith("")) {
                        key.removePrefix("").toLongOrNull()?.let { byMessageId[it] = path }
                    } else {
                        byRemoteUrl[key] = path
                    }
                }
            }
        }
    }

    /**
     * Rewrites the whole index from both maps, one key, tab, path per line; write errors are
     * swallowed, so the index can lag behind memory.
     */
    private fun persistIndex(context: Context) {
        runCatching {
            val lines = ArrayList<String>()
            for ((id, path) in byMessageId) lines.add("$id\t$path")
            for ((url, path) in byRemoteUrl) lines.add("$url\t$path")
            indexFile(context).writeText(lines.joinToString("\n"))
        }
    }

    /**
     * Memory-only variant: with no Context, nothing is written to the index file.
     */
    fun put(messageId: Long, localUri: String, remoteUrl: String? = null) {
        put(null, messageId, localUri, remoteUrl)
    }

    fun put(context: Context?, messageId: Long, localUri: String, remoteUrl: String? = null) {
        // A messageId of 0 means no id, so only the URL keys are stored.
        if (messageId != 0L) {
            byMessageId[messageId] = localUri
        }
        if (!remoteUrl.isNullOrBlank()) {
            // Stores the same local URI under every key form, so a later lookup with or without
            // query or host still matches.
            indexRemoteKeys(remoteUrl).forEach { byRemoteUrl[it] = localUri }
        }
        context?.let { persistIndex(it) }
    }

    /** Attach a cached local path to a remote URL. */
    fun rememberRemote(remoteUrl: String?, localUri: String, context: Context? = null) {
        if (remoteUrl.isNullOrBlank() || localUri.isBlank()) return
        indexRemoteKeys(remoteUrl).forEach { byRemoteUrl[it] = localUri }
        context?.let { persistIndex(it) }
    }

    /** Copy a source file into the persistent cache and index it. */
    fun persist(
        context: Context,
        messageId: Long,
        source: File,
        remoteUrl: String?,
        preferredName: String? = null,
    ): String? {
        // Returns null when the source is missing or the copy fails; the name defaults to
        // "<messageId>_<source name>".
        if (!source.isFile) return null
        return runCatching {
            val name = preferredName?.takeIf { it.isNotBlank() }
                ?: "${messageId}_${source.name}"
            val out = File(dir(context), name.replace(Regex(""), "_"))
            // Skips the copy when the source already is the cache file, so a file is never copied
            // onto itself.
            if (source.absolutePath != out.absolutePath) {
                source.copyTo(out, overwrite = true)
            }
            val uri = out.toURI().toString()
            put(context, messageId, uri, remoteUrl)
            uri
        }.getOrNull()
    }

    /**
     * Tries the message id first, then each URL key in order from most to least specific;
     * localExists may delete a cached file that fails its checks, and the lookup then falls
     * through to the next key.
     */
    fun resolve(messageId: Long?, mediaUrl: String?): String? {
        if (messageId != null && messageId != 0L) {
            byMessageId[messageId]?.let { p -> if (localExists(p)) return p }
        }
        if (!mediaUrl.isNullOrBlank()) {
            for (k in indexRemoteKeys(mediaUrl)) {
                byRemoteUrl[k]?.let { p -> if (localExists(p)) return p }
            }
        }
        return null
    }

    fun invalidate(context: Context, messageId: Long, mediaUrl: String?) {
        // Loads the index first; otherwise persistIndex below would rewrite the file from memory
        // alone and drop persisted entries not yet loaded.
        warm(context)
        val removed = mutableListOf<String>()
        if (messageId != 0L) {
            byMessageId.remove(messageId)?.let { removed.add(it) }
        }
        if (!mediaUrl.isNullOrBlank()) {
            for (k in indexRemoteKeys(mediaUrl)) {
                byRemoteUrl.remove(k)?.let { removed.add(it) }
            }
        }
        // distinct because one local file is usually stored under several keys; only file: URIs
        // are deleted from disk.
        for (p in removed.distinct()) {
            runCatching {
                if (p.startsWith("file:")) {
                    val f = File(java.net.URI(p))
                    if (f.isFile) f.delete()
                }
            }
        }
        persistIndex(context)
    }

    private fun indexRemoteKeys(remoteUrl: String): List<String> {
        val full = remoteUrl.trim()
        if (full.isBlank()) return emptyList()
        val noQuery = full.substringBefore('?')
        val keys = LinkedHashSet<String>()
        keys.add(full)
        keys.add(noQuery)
        addPathForms(keys, full)
        addPathForms(keys, noQuery)
        return keys.toList()
    }

    private fun addPathForms(keys: LinkedHashSet<String>, urlOrPath: String) {
        val path = when {
            urlOrPath.contains("/uploads/") ->
                "/uploads/" + urlOrPath.substringAfter("/uploads/").substringBefore('?')
            urlOrPath.startsWith("/uploads/") ->
                urlOrPath.substringBefore('?')
            else -> return
        }
        // A bare "/uploads/" with nothing after it adds no key.
        if (path.length > "/uploads/".length) {
            keys.add(path)
            keys.add(path.removePrefix("/uploads/"))
        }
    }

    /**
     * Returns an absolute http(s) URL without query to download from, or null for local schemes; a
     * relative path such as "uploads/x.ogg" gets the media base and a slash prepended.
     */
    private fun absoluteRemote(remoteUrl: String): String? {
        if (remoteUrl.isBlank()) return null
        if (remoteUrl.startsWith("http://") || remoteUrl.startsWith("https://")) {
            return remoteUrl.substringBefore('?').ifBlank { remoteUrl }
        }
        if (remoteUrl.startsWith("file:") || remoteUrl.startsWith("content://") || remoteUrl.startsWith("blob:")) {
            return null
        }
        val base = MEDIA_BASE.trimEnd(*charArrayOf())
        val path = remoteUrl.substringBefore('?')
        return if (path.startsWith("/")) "$base$path" else "$base/$path"
    }

    /** True when [remote] points at the app's own media server origin. */
    private fun isMediaHost(remote: String): Boolean = runCatching {
        val base = URL(MEDIA_BASE)
        val target = URL(remote)
        // Compares effective ports, so an explicit :443 on https matches a URL with no port.
        val basePort = if (base.port != -1) base.port else base.defaultPort
        val targetPort = if (target.port != -1) target.port else target.defaultPort
        target.protocol.equals(base.protocol, ignoreCase = true) &&
            target.host.equals(base.host, ignoreCase = true) &&
            targetPort == basePort
    }.getOrDefault(false)

    /**
     * Download remote media to cache if missing. Single-flight per URL.
     */
    suspend fun ensureDownloaded(
        context: Context,
        messageId: Long,
        remoteUrl: String?,
    ): String? {
        warm(context)
        resolve(messageId, remoteUrl)?.let { return it }
        if (remoteUrl.isNullOrBlank()) return null
        // The in-flight key is this absolute form, so relative and absolute spellings of the same
        // media share one download.
        val remote = absoluteRemote(remoteUrl) ?: return null

        // Waiters poll resolve every 250 ms up to 120 times, about 30 seconds, and never enter the
        // try below, so only the downloading caller removes the in-flight mark.
        if (inFlight.putIfAbsent(remote, true) != null) {
            // Another download is already running — wait for it.
            repeat(120) {
                kotlinx.coroutines.delay(250)
                resolve(messageId, remoteUrl)?.let { return it }
            }
            return resolve(messageId, remoteUrl)
        }

        try {
            downloadSlots.acquire()
            try {
                return withContext(Dispatchers.IO) {
                    // Checked again after getting a slot, since another download may have finished
                    // while this one waited.
                    resolve(messageId, remoteUrl)?.let { return@withContext it }

                    val conn = URL(remote).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 15_000
                        conn.readTimeout = 90_000
                        conn.instanceFollowRedirects = true
                        conn.requestMethod = "GET"
                        // The bearer token is added only when the URL matches the media base's
                        // protocol, host and port.
                        if (isMediaHost(remote)) {
                            runCatching {
                                val token = TokenStorage(context).peekAccessToken()
                                if (!token.isNullOrBlank()) {
                                    conn.setRequestProperty("Authorization", "Bearer $token")
                                }
                            }
                        }
                        conn.setRequestProperty("X-App-Client", "android")

                        val code = conn.responseCode
                        if (code !in 200..299) return@withContext null

                        val ct = (conn.contentType ?: "").lowercase()
                        // A successful status with a page or JSON body is treated as no media.
                        if (ct.contains("text/html") || ct.contains("application/json")) {
                            return@withContext null
                        }

                        // For ".../v.OGG" the extension is "ogg"; with no dot in the last segment
                        // it falls back to "bin", and it is cut to at most 5 characters.
                        val ext = remote.substringAfterLast('/').substringAfterLast('.', "bin")
                            .substringBefore('?')
                            .lowercase()
                            .take(5)
                            .ifBlank { "bin" }
                        // File name includes the remote URL hash.
                        val idPart = if (messageId != 0L) messageId.toString() else remote.hashCode().toString()
                        val out = File(dir(context), "recv_${idPart}_${remote.hashCode()}.$ext")
                        conn.inputStream.use { input ->
                            FileOutputStream(out).use { output -> input.copyTo(output) }
                        }
                        // Applies the same checks as localExists, so a file kept here would also
                        // pass a later resolve.
                        if (!out.isFile || out.length() < 64 || looksLikeHtmlOrJson(out) || !looksLikeAudioContainer(out)) {
                            out.delete()
                            return@withContext null
                        }

                        // Indexed under the caller's remoteUrl, not the absolute form, so later
                        // lookups with that same string match.
                        put(context, messageId, out.toURI().toString(), remoteUrl)
                        return@withContext out.toURI().toString()
                    } finally {
                        conn.disconnect()
                    }
                }
            } finally {
                downloadSlots.release()
            }
        } finally {
            inFlight.remove(remote)
        }
    }

    /** Download remote media into the cache unless it is already resolved. */
    suspend fun prefetch(context: Context, messageId: Long, remoteUrl: String?) {
        if (remoteUrl.isNullOrBlank()) return
        warm(context)
        if (resolve(messageId, remoteUrl) != null) return
        // Errors are swallowed; prefetch only warms the cache and returns nothing.
        runCatching { ensureDownloaded(context, messageId, remoteUrl) }
    }

    /** Background download after playback, unless already cached. */
    fun warmAfterPlayback(context: Context, messageId: Long, remoteUrl: String?) {
        if (remoteUrl.isNullOrBlank()) return
        // Application context, because the launched download can outlive the caller.
        val app = context.applicationContext
        warm(app)
        if (resolve(messageId, remoteUrl) != null) return
        ioScope.launch {
            runCatching { ensureDownloaded(app, messageId, remoteUrl) }
        }
    }

    /**
     * Besides answering, deletes file: URIs that fail the checks; absolute paths outside /uploads
     * only need to exist, and any other form is assumed present.
     */
    private fun localExists(uri: String): Boolean {
        if (uri.startsWith("file:")) {
            val path = runCatching { java.net.URI(uri).path }.getOrNull()
                ?: uri.removePrefix("file://").removePrefix("file:/")
            val f = File(path)
            if (!f.isFile || f.length() < 64 || looksLikeHtmlOrJson(f) || !looksLikeAudioContainer(f)) {
                runCatching { if (f.isFile) f.delete() }
                return false
            }
        } else if (uri.startsWith("/") && !uri.startsWith("/uploads")) {
            return File(uri).isFile
        }
        return true
    }

    /**
     * A single read of up to 64 bytes, lowercased after leading whitespace is trimmed; an empty
     * file counts as markup, while a read error returns false.
     */
    private fun looksLikeHtmlOrJson(file: File): Boolean {
        return runCatching {
            file.inputStream().use { input ->
                val buf = ByteArray(64)
                val n = input.read(buf)
                if (n <= 0) return@use true
                val head = String(buf.copyOf(n), Charsets.UTF_8).trimStart()
                    .lowercase()
                head.startsWith("<!doctype") ||
                    head.startsWith("<html") ||
                    head.startsWith("{") ||
                    head.startsWith("[")
            }
        }.getOrDefault(false)
    }

    /** Checks the file header for a known audio container signature. */
    private fun looksLikeAudioContainer(file: File): Boolean {
        // A read error or fewer than 4 bytes rejects the file, so localExists and ensureDownloaded
        // then discard it.
        return runCatching {
            file.inputStream().use { input ->
                val buf = ByteArray(12)
                val n = input.read(buf)
                if (n < 4) return@use false
                when {
                    // The container tag sits at bytes 4 to 7, after the size field, so at least 8
                    // bytes are needed.
                    n >= 8 && buf[4].toInt() == 0x66 && buf[5].toInt() == 0x74 &&
                        buf[6].toInt() == 0x79 && buf[7].toInt() == 0x70 -> true // ftyp (mp4/m4a)
                    buf[0].toInt() == 0x1A && buf[1].toInt() == 0x45 &&
                        buf[2] == 0xDF.toByte() && buf[3] == 0xA3.toByte() -> true // matroska/webm
                    buf[0].toInt() == 0x4F && buf[1].toInt() == 0x67 &&
                        buf[2].toInt() == 0x67 && buf[3].toInt() == 0x53 -> true // ogg
                    buf[0].toInt() == 0x49 && buf[1].toInt() == 0x44 &&
                        buf[2].toInt() == 0x33 -> true // ID3 (mp3)
                    // The 0xE0 mask checks only the top three bits of the second byte, so with
                    // 0xFF the first eleven bits must all be set.
                    buf[0] == 0xFF.toByte() && (buf[1].toInt() and 0xE0) == 0xE0 -> true // mp3 frame
                    else -> false
                }
            }
        }.getOrDefault(false)
    }
}
