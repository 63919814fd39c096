/*
 * Keeps sticker pack images in per-pack directories under app storage and tells callers whether a
 * sticker can be shown from a local file or must come from the network. downloadPack gathers a
 * pack's media paths and hashes them into a fingerprint. If the pack is cached under a different
 * fingerprint, its files are cleared first. It then fetches each file, and only at the end writes
 * a marker file, stores the fingerprint and adds the id to the persisted downloaded set. Lookups
 * first pass isDownloaded, which needs both that id and the marker, then try several spellings of
 * a sticker key against hashed file names. State flows expose downloaded ids, per-pack progress
 * and packs in flight, and get hands out one shared instance.
 */
package com.wellalix.app.media

import android.content.Context
import android.content.SharedPreferences
import com.wellalix.app.data.model.StickerPackDto
import com.wellalix.app.ui.components.resolveMediaUrl
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Локальный кэш медиа пакетов (картинки стикеров в filesDir).
 * Скачивание по требованию — [downloadPack].
 */
class StickerPackDiskCache(context: Context) {
    private val app = context.applicationContext
    private val root = File(app.filesDir, "sticker_packs").apply { mkdirs() }
    private val prefs: SharedPreferences = app.getSharedPreferences("qchat_sticker_packs_dl", Context.MODE_PRIVATE)
    /**
     * Guards only the check-and-claim step in downloadPack; the network transfers run outside the
     * lock.
     */
    private val mutex = Mutex()
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Seeded once from preferences at construction; afterwards the flow is the working copy and
     * every change is written back to the same key.
     */
    private val _downloadedIds = MutableStateFlow(
        prefs.getStringSet(KEY_IDS, emptySet())?.toSet() ?: emptySet()
    )
    val downloadedIds: StateFlow<Set<String>> = _downloadedIds.asStateFlow()

    /**
     * Per-pack fraction from 0.02 at claim time up to 1.0; the entry is removed when the download
     * ends, successfully or not.
     */
    private val _progress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val progress: StateFlow<Map<String, Float>> = _progress.asStateFlow()

    private val _downloading = MutableStateFlow<Set<String>>(emptySet())
    val downloading: StateFlow<Set<String>> = _downloading.asStateFlow()

    fun isDownloaded(packId: String): Boolean {
        // The pseudo pack "recent" and blank ids always count as present.
        if (packId == "recent" || packId.isBlank()) return true
        if (packId !in _downloadedIds.value) return false
        val dir = packDir(packId)
        // An id still listed in preferences reports false once its marker or directory is gone
        // from disk.
        return File(dir, MARKER).isFile && dir.isDirectory
    }

    /** Сбросить кэш пакета (смена стикеров). */
    fun invalidatePack(packId: String) {
        if (packId.isBlank() || packId == "recent") return
        val dir = packDir(packId)
        // Deletion errors are swallowed; the id and fingerprint are removed either way.
        runCatching { if (dir.isDirectory) dir.deleteRecursively() }
        // Same lock as markDownloaded, so each set change and its stored copy happen together.
        synchronized(prefs) {
            _downloadedIds.update { it - packId }
            prefs.edit().putStringSet(KEY_IDS, _downloadedIds.value).apply()
        }
        // Without a stored fingerprint, the next downloadPack treats every file as stale and
        // refetches it.
        prefs.edit().remove(fpKey(packId)).apply()
    }

    private fun fpKey(packId: String) = "fp_$packId"

    /**
     * Sorting makes the fingerprint independent of order, so ["/b.png", "/a.png"] and its reverse
     * give the same value; 32 of the 40 hex characters are kept.
     */
    private fun packFingerprint(urls: List<String>): String =
        sha1(urls.sorted().joinToString("\n")).take(32)

    /** file:///… если стикер уже на диске, иначе null (скачать через [downloadPack]). */
    fun localUrlOrNull(packId: String, remoteOrPath: String): String? {
        if (!isDownloaded(packId)) return null
        return localFileFor(packId, remoteOrPath)?.toURI()?.toString()
    }

    /** URL для показа: локальный файл в кэше или сеть. */
    fun resolveDisplayUrl(packId: String, remoteOrPath: String): String =
        localUrlOrNull(packId, remoteOrPath)
            ?: resolveMediaUrl(remoteOrPath)
            ?: remoteOrPath

    /** Найти стикер по ключу/URL в любом скачанном пакете. */
    fun localUrlForAnyInstalledPack(remoteOrPath: String): String? {
        if (remoteOrPath.isBlank()) return null
        for (packId in _downloadedIds.value) {
            if (packId.isBlank() || packId == "recent") continue
            if (!isDownloaded(packId)) continue
            // The first downloaded pack holding a matching non-empty file wins.
            localFileFor(packId, remoteOrPath)?.let { return it.toURI().toString() }
        }
        return null
    }

    /** Все варианты ключа стикера (как есть, без query, путь /uploads/…, полный URL). */
    private fun stickerLookupKeys(remoteOrPath: String): List<String> {
        val raw = remoteOrPath.trim()
        if (raw.isBlank()) return emptyList()
        // A linked set drops repeated forms but keeps insertion order, so the input as given is
        // tried first.
        val keys = linkedSetOf<String>()
        keys.add(raw)
        keys.add(raw.substringBefore('?'))
        addPathForms(keys, raw)
        resolveMediaUrl(raw)?.let { resolved ->
            keys.add(resolved)
            keys.add(resolved.substringBefore('?'))
            addPathForms(keys, resolved)
        }
        return keys.toList()
    }

    private fun addPathForms(keys: LinkedHashSet<String>, url: String) {
        val path = when {
            url.contains("/uploads/") -> {
                url.substringAfter("/uploads/").substringBefore('?').let { "/uploads/$it" }
            }
            url.startsWith("/uploads/") -> url.substringBefore('?')
            else -> null
        } ?: return
        // Nine characters is "/uploads/" alone; a path with nothing after it is not added.
        if (path.length > 9) keys.add(path)
    }

    /**
     * Files are named by a hash of the exact string used at download time, so a lookup only hits
     * when one of its key forms equals that string.
     */
    private fun localFileFor(packId: String, remoteOrPath: String): File? {
        for (key in stickerLookupKeys(remoteOrPath)) {
            val f = fileFor(packId, key)
            if (f.isFile && f.length() > 0) return f
        }
        return null
    }

    /** Скачать все стикеры пакета (и иконку). Идемпотентно. */
    suspend fun downloadPack(pack: StickerPackDto): Result<Unit> = withContext(Dispatchers.IO) {
        val packId = pack.id
        if (packId.isBlank() || packId == "recent") return@withContext Result.success(Unit)

        val urls = collectUrls(pack)
        val fp = packFingerprint(urls)
        val isActiveCache = prefs.getString(fpKey(packId), null)
        // A pack cached under an older sticker list is wiped before the lock is taken.
        if (isDownloaded(packId) && isActiveCache != fp) {
            invalidatePack(packId)
        }

        mutex.withLock {
            // Rechecked under the lock because another call may have finished the pack meanwhile.
            if (isDownloaded(packId) && prefs.getString(fpKey(packId), null) == fp) {
                return@withContext Result.success(Unit)
            }
            // A concurrent call for the same pack returns success at once without waiting for the
            // running download.
            if (packId in _downloading.value) return@withContext Result.success(Unit)
            _downloading.update { it + packId }
            _progress.update { it + (packId to 0.02f) }
        }

        try {
            if (urls.isEmpty()) {
                markDownloaded(packId)
                prefs.edit().putString(fpKey(packId), fp).apply()
                return@withContext Result.success(Unit)
            }

            val dir = packDir(packId)
            dir.mkdirs()
            var done = 0
            for (url in urls) {
                // Paths that resolveMediaUrl cannot turn into a URL are skipped and do not advance
                // the progress count.
                val absolute = resolveMediaUrl(url) ?: continue
                val dest = fileFor(packId, url)
                // Existing non-empty files are kept only when the stored fingerprint already
                // matched; otherwise each is fetched again.
                if (!dest.isFile || dest.length() == 0L || isActiveCache != fp) {
                    downloadOne(absolute, dest)
                }
                done++
                _progress.update { it + (packId to (done.toFloat() / urls.size.coerceAtLeast(1))) }
            }
            // Written last, so an interrupted download never passes isDownloaded; it holds the
            // time, the file count and the fingerprint.
            File(dir, MARKER).writeText("${System.currentTimeMillis()}\n${urls.size}\n$fp")
            prefs.edit().putString(fpKey(packId), fp).apply()
            markDownloaded(packId)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Runs on every exit path, including the early return for a pack with no media.
            _downloading.update { it - packId }
            _progress.update { it - packId }
        }
    }

    private fun markDownloaded(packId: String) {
        synchronized(prefs) {
            _downloadedIds.update { it + packId }
            prefs.edit().putStringSet(KEY_IDS, _downloadedIds.value).apply()
        }
    }

    private fun collectUrls(pack: StickerPackDto): List<String> {
        val out = linkedSetOf<String>()
        // Order is icon, top-level stickers, then category stickers; entries not starting with
        // http, "/" or file: are ignored.
        pack.iconUrl?.takeIf { isMediaPath(it) }?.let { out.add(it) }
        for (s in pack.stickers) {
            if (isMediaPath(s)) out.add(s)
        }
        for (cat in pack.categories ?: emptyList()) {
            for (s in cat.stickers) {
                if (isMediaPath(s)) out.add(s)
            }
        }
        return out.toList()
    }

    private fun isMediaPath(s: String): Boolean =
        s.startsWith("http") || s.startsWith("/") || s.startsWith("file:")

    private fun packDir(packId: String): File = File(root, safeName(packId))

    private fun fileFor(packId: String, remoteOrPath: String): File {
        // 24 hex characters of SHA-1 plus an extension guessed from the path.
        val hash = sha1(remoteOrPath).take(24)
        val ext = guessExt(remoteOrPath)
        return File(packDir(packId), "$hash.$ext")
    }

    private fun downloadOne(url: String, dest: File) {
        dest.parentFile?.mkdirs()
        // Data goes to a ".part" file first, so a failed transfer never leaves a partial file
        // under the final name that the non-empty checks would accept.
        val tmp = File(dest.absolutePath + ".part")
        val req = Request.Builder().url(url).get().build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            val body = resp.body ?: error("empty body")
            tmp.outputStream().use { out -> body.byteStream().copyTo(out) }
        }
        // If the rename fails, the file is copied over the destination and the temporary file is
        // removed.
        if (!tmp.renameTo(dest)) {
            dest.delete()
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * Characters outside letters, digits and ._- become underscores, for example "a b/c" becomes
     * "a_b_c", and the result is cut to 64 characters.
     */
    private fun safeName(id: String): String =
        id.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(64)

    private fun sha1(s: String): String {
        val md = MessageDigest.getInstance("SHA-1")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun guessExt(path: String): String {
        // The query string is ignored and case is folded, so "x.PNG?v=2" yields png; unknown
        // endings give bin.
        val clean = path.substringBefore('?').lowercase()
        return when {
            clean.endsWith(".webp") -> "webp"
            clean.endsWith(".gif") -> "gif"
            clean.endsWith(".png") -> "png"
            clean.endsWith(".jpg") || clean.endsWith(".jpeg") -> "jpg"
            else -> "bin"
        }
    }

    companion object {
        private const val KEY_IDS = "downloaded_pack_ids"
        private const val MARKER = ".ready"

        @Volatile
        private var instance: StickerPackDiskCache? = null

        /**
         * Double-checked locking on the volatile field; the instance keeps only the application
         * context, not the caller's context.
         */
        fun get(context: Context): StickerPackDiskCache =
            instance ?: synchronized(this) {
                instance ?: StickerPackDiskCache(context).also { instance = it }
            }
    }
}
