/*
 * Downloads files for string keys into an app-private folder and publishes each key's progress as
 * a StateFlow. start resolves the URL, records a Queued state and launches downloadLoop on an IO
 * scope. pause and cancel set per-key flags and cancel the job, and downloadLoop reads those flags
 * between reads to choose the state it ends in. Bytes go to a ".part" file, which a later start
 * resumes with an HTTP Range request and which is renamed to the target once the body ends. Every
 * state change goes through emit, and finished files are found again by the key's hashCode prefix.
 */
package com.wellalix.app.media

import android.content.Context
import com.wellalix.app.ui.components.resolveMediaUrl
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class MediaDownloadManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttp: OkHttpClient,
) {
    /**
     * SupervisorJob keeps one failed download from cancelling the scope and the other downloads,
     * and Dispatchers.IO suits the blocking execute call and the file writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds one flow per key, created lazily by observe or emit and never removed.
     */
    private val states = ConcurrentHashMap<String, MutableStateFlow<MediaTransferState>>()
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * downloadLoop reads these flags between buffer reads and again in its catch block, so they
     * decide whether an interrupted job ends as Paused, Cancelled or Error.
     */
    private val pauseFlags = ConcurrentHashMap<String, Boolean>()
    private val cancelFlags = ConcurrentHashMap<String, Boolean>()

    /**
     * Evaluated on every access, so mkdirs runs before each listing or write.
     */
    private val rootDir: File
        get() = File(context.filesDir, "chat_downloads").apply { mkdirs() }

    fun observe(key: String): StateFlow<MediaTransferState> =
        states.getOrPut(key) {
            // Any non-empty finished file with this key's hash prefix is reported as Completed when
            // the flow is first created; a download in progress sits in a .part file until it ends.
            MutableStateFlow(MediaTransferState(key = key)).also { flow ->
                findExisting(key)?.let { file ->
                    flow.value = MediaTransferState(
                        key = key,
                        status = MediaTransferStatus.Completed,
                        progress = 100,
                        downloadedBytes = file.length(),
                        totalBytes = file.length(),
                        localPath = file.absolutePath,
                        fileName = file.name,
                    )
                }
            }
        }.asStateFlow()

    /**
     * Going through observe means the first call for a key may report a file already on disk as
     * Completed.
     */
    fun snapshot(key: String): MediaTransferState = observe(key).value

    fun localFile(key: String): File? {
        // During a download localPath already names the final file, which does not exist until the
        // rename, so the exists check falls through to the folder scan.
        val path = snapshot(key).localPath?.let { File(it) }?.takeIf { it.exists() }
        if (path != null) return path
        return findExisting(key)
    }

    fun start(key: String, url: String, fileName: String) {
        val resolved = resolveMediaUrl(url) ?: run {
            emit(key) { it.copy(status = MediaTransferStatus.Error, errorMessage = "Некорректный URL") }
            return
        }
        cancelFlags[key] = false
        pauseFlags[key] = false
        // Example: hashCode 12345 and name "a/b.jpg" give target "12345_a_b.jpg"; a blank name
        // gives "12345_file_12345".
        val safeName = sanitize(fileName.ifBlank { "file_${key.hashCode()}" })
        val target = File(rootDir, "${key.hashCode()}_$safeName")
        emit(key) {
            it.copy(
                status = MediaTransferStatus.Queued,
                progress = 0,
                fileName = safeName,
                errorMessage = null,
                localPath = null,
            )
        }
        // The old job is cancelled before being replaced, and it stops at its isActive checks
        // without emitting over the new job's state.
        jobs[key]?.cancel()
        jobs[key] = scope.launch { downloadLoop(key, resolved, target) }
    }

    fun pause(key: String) {
        // The flag is set before the job is cancelled, so the loop or the catch block reports
        // Paused rather than Error.
        pauseFlags[key] = true
        jobs[key]?.cancel()
        emit(key) {
            if (it.status == MediaTransferStatus.Downloading || it.status == MediaTransferStatus.Queued) {
                it.copy(status = MediaTransferStatus.Paused)
            } else it
        }
    }

    fun resume(key: String, url: String, fileName: String) {
        val current = snapshot(key)
        // A completed download whose file still exists is not fetched again.
        if (current.status == MediaTransferStatus.Completed && localFile(key) != null) return
        pauseFlags[key] = false
        cancelFlags[key] = false
        // A blank caller name falls back to the name stored in the state.
        start(key, url, fileName.ifBlank { current.fileName })
    }

    fun cancel(key: String) {
        cancelFlags[key] = true
        pauseFlags[key] = false
        jobs[key]?.cancel()
        // Rebuilds the target path from the stored file name in the same way start does.
        val target = File(rootDir, "${key.hashCode()}_${sanitize(snapshot(key).fileName)}")
        if (target.exists() && snapshot(key).status != MediaTransferStatus.Completed) {
            target.delete()
        }
        // Also removes every other file with the key's prefix, the .part file included, unless the
        // state is still Completed, which it stays until the emit below.
        rootDir.listFiles()?.filter { it.name.startsWith("${key.hashCode()}_") }
            ?.forEach { if (snapshot(key).status != MediaTransferStatus.Completed) it.delete() }
        // Replaces the whole state, which drops progress, path and file name.
        emit(key) {
            MediaTransferState(key = key, status = MediaTransferStatus.Cancelled)
        }
    }

    private suspend fun downloadLoop(key: String, url: String, dest: File) {
        val part = File(dest.path + ".part")
        try {
            emit(key) { it.copy(status = MediaTransferStatus.Downloading, errorMessage = null) }
            // Example: a 300000-byte .part file sends "Range: bytes=300000-".
            var resumeFrom = if (part.exists()) part.length() else 0L

            val request = Request.Builder()
                .url(url)
                .get()
                .apply {
                    if (resumeFrom > 0) header("Range", "bytes=$resumeFrom-")
                }
                .build()

            okHttp.newCall(request).execute().use { response ->
                if (cancelFlags[key] == true) {
                    emit(key) { it.copy(status = MediaTransferStatus.Cancelled) }
                    return
                }
                // A replaced job stops here, before it touches the target file.
                if (!coroutineContext.isActive) return
                if (!response.isSuccessful && response.code != 206) {
                    throw IllegalStateException("HTTP ${response.code}")
                }
                val body = response.body ?: throw IllegalStateException("Пустой ответ")
                // For 206 with "Content-Range: bytes 300000-999999/1000000" the total is 1000000.
                // Without that header it is resumeFrom plus the body length. For 200 it is the
                // body length, or -1 when unknown, which makes pct return 0.
                val totalLength = when {
                    response.code == 206 -> {
                        val range = response.header("Content-Range")
                        range?.substringAfter('/')?.toLongOrNull()?.takeIf { it > 0 }
                            ?: (resumeFrom + body.contentLength().coerceAtLeast(0))
                    }
                    body.contentLength() > 0 -> body.contentLength()
                    else -> -1L
                }
                val append = response.code == 206
                // Server ignored the range: start the file over from scratch
                if (!append) {
                    if (part.exists()) part.delete()
                    resumeFrom = 0L
                }
                var downloaded = resumeFrom

                // "rw" creates the .part file if needed. When appending, writing starts at the
                // resume offset; otherwise the file is truncated first.
                RandomAccessFile(part, "rw").use { raf ->
                    if (append) raf.seek(resumeFrom) else raf.setLength(0)
                    val buffer = ByteArray(64 * 1024)
                    body.byteStream().use { input ->
                        while (true) {
                            // The flags are checked before each read of up to 64 KiB, so a pause
                            // takes effect once the current blocking read returns.
                            if (cancelFlags[key] == true) {
                                emit(key) { it.copy(status = MediaTransferStatus.Cancelled) }
                                return
                            }
                            if (pauseFlags[key] == true) {
                                emit(key) {
                                    it.copy(
                                        status = MediaTransferStatus.Paused,
                                        progress = pct(downloaded, totalLength),
                                        downloadedBytes = downloaded,
                                        totalBytes = totalLength,
                                    )
                                }
                                // The .part file is kept, so the next start resumes from its
                                // length.
                                return
                            }
                            if (!coroutineContext.isActive) return
                            val read = input.read(buffer)
                            if (read < 0) break
                            raf.write(buffer, 0, read)
                            downloaded += read
                            // Emits once per buffer. Progress stays at 99 or below until the
                            // rename succeeds.
                            emit(key) {
                                it.copy(
                                    status = MediaTransferStatus.Downloading,
                                    progress = pct(downloaded, totalLength),
                                    downloadedBytes = downloaded,
                                    totalBytes = totalLength,
                                    localPath = dest.absolutePath,
                                )
                            }
                        }
                    }
                }

                // An empty result counts as an error, not a completed file.
                if (part.length() <= 0) throw IllegalStateException("Файл пустой")
                // The .part file becomes visible to findExisting only after this rename.
                if (!part.renameTo(dest)) throw IllegalStateException("Ошибка загрузки")
                emit(key) {
                    it.copy(
                        status = MediaTransferStatus.Completed,
                        progress = 100,
                        downloadedBytes = dest.length(),
                        totalBytes = dest.length(),
                        localPath = dest.absolutePath,
                    )
                }
            }
        } catch (e: Exception) {
            // Exceptions caused by cancelling the job land here as well. With neither flag set and
            // the coroutine no longer active, as when start replaced the job, nothing is emitted.
            if (pauseFlags[key] == true) {
                emit(key) { it.copy(status = MediaTransferStatus.Paused, errorMessage = null) }
            } else if (cancelFlags[key] == true) {
                emit(key) { it.copy(status = MediaTransferStatus.Cancelled) }
            } else if (coroutineContext.isActive) {
                emit(key) {
                    it.copy(
                        status = MediaTransferStatus.Error,
                        errorMessage = e.message ?: "Ошибка загрузки",
                    )
                }
            }
        }
    }

    /**
     * Returns the first match in listing order and skips .part and empty files.
     */
    private fun findExisting(key: String): File? =
        rootDir.listFiles()?.firstOrNull {
            it.name.startsWith("${key.hashCode()}_") && !it.name.endsWith(".part") && it.length() > 0
        }

    /**
     * Characters other than Latin or Cyrillic letters, digits, dot, underscore, hyphen and space
     * become "_". The result is cut to 80 characters, and "file" is used if it is blank.
     */
    private fun sanitize(name: String): String =
        name.replace(Regex("[^A-Za-z0-9._\\-а-яА-ЯёЁ ]"), "_").take(80).ifBlank { "file" }

    /**
     * Examples: 500000 of 1000000 gives 50; 1000000 of 1000000 is capped at 99, so only Completed
     * shows 100.
     */
    private fun pct(downloaded: Long, total: Long): Int =
        if (total > 0) (downloaded * 100 / total).toInt().coerceIn(0, 99) else 0

    /**
     * The compare-and-set loop retries when another thread changed the value first, so transform
     * may run more than once and must have no side effects.
     */
    private fun emit(key: String, transform: (MediaTransferState) -> MediaTransferState) {
        val flow = states.getOrPut(key) { MutableStateFlow(MediaTransferState(key = key)) }
        while (true) {
            val current = flow.value
            if (flow.compareAndSet(current, transform(current))) break
        }
    }
}
