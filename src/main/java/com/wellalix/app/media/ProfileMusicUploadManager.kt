/*
 * Uploads a chosen audio file to the backend in resumable chunks. The source is copied into a
 * cache staging file with a small JSON meta record. runUpload then reuses or opens a server
 * session, PUTs chunks starting at the offset the server reports, and completes the upload.
 * Staging files are deleted only after success, so resumeIfAny can restart an interrupted upload
 * later. Progress and outcome go out through a StateFlow of UploadState, written on the main
 * dispatcher. A synchronized running flag keeps one upload per instance, and a request made while
 * another is running is dropped.
 */
package com.wellalix.app.media

import com.wellalix.app.data.api.BackendUrl
import android.content.Context
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ErrorResponse
import com.wellalix.app.data.model.ProfileMusicDto
import com.wellalix.app.data.model.ProfileMusicUploadChunkResponse
import com.wellalix.app.data.model.ProfileMusicUploadSessionDto
import com.wellalix.app.data.model.ProfileMusicUploadSessionRequest
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.RandomAccessFile
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

@Singleton
class ProfileMusicUploadManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttp: OkHttpClient,
    private val api: QchatApi,
    private val json: Json,
) {
    /**
     * Snapshot published to observers; result is filled only in the done state and error only in
     * the error state, while pct stays within 0 to 100.
     */
    data class UploadState(
        val status: String = "idle", // idle | uploading | done | error
        val pct: Int = 0,
        val label: String = "",
        val result: ProfileMusicDto? = null,
        val error: String? = null,
        val fileName: String? = null,
    )

    /**
     * Recomputed on every access, and mkdirs recreates the directory if the cache was wiped
     * between uses.
     */
    private val pendingDir: File
        get() = File(context.cacheDir, "profile-music-pending").apply { mkdirs() }

    private val pendingFile: File
        get() = File(pendingDir, "track.bin")

    private val metaFile: File
        get() = File(pendingDir, "meta.json")

    private val _state = MutableStateFlow(UploadState())
    val state: StateFlow<UploadState> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later uploads; the IO
     * dispatcher suits the file copies and blocking OkHttp calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Read without the lock as a quick early exit in resumeIfAny; tryStart is the real gate, and
     * each finally block resets it.
     */
    @Volatile
    private var running = false

    /**
     * Check and set happen under one lock, so two coroutines launched together cannot both see
     * false and both start.
     */
    private fun tryStart(): Boolean = synchronized(this) {
        if (running) false else {
            running = true
            true
        }
    }

    /**
     * Shape of the JSON that saveMeta writes by hand; loadMeta decodes it.
     */
    @Serializable
    private data class PendingMeta(
        val fileName: String,
        val totalSize: Long,
    )

    /**
     * If an upload is already running, the launch returns without copying or deleting localFile.
     * Otherwise the copy overwrites any earlier pending track before the meta is rewritten.
     */
    fun uploadFromUriCopy(localFile: File, displayName: String) {
        scope.launch {
            if (!tryStart()) return@launch
            try {
                localFile.copyTo(pendingFile, overwrite = true)
                runCatching { localFile.delete() }
                saveMeta(displayName, pendingFile.length())
                runUpload(pendingFile, displayName)
            } finally {
                running = false
            }
        }
    }

    /**
     * Uploads picked audio bytes: they are staged in the cache and sent as [uploadFromUriCopy]
     * sends a file. Chunks travel as octet-stream, so [mime] only describes the pick.
     */
    @Suppress("UNUSED_PARAMETER")
    fun upload(context: Context, bytes: ByteArray, fileName: String, mime: String) {
        // The bytes are written to a fixed cache name on the caller's thread before the launch, so
        // each call replaces the previous pick.
        val staged = File(context.cacheDir, "profile-music-pick.bin").apply { writeBytes(bytes) }
        uploadFromUriCopy(staged, fileName)
    }

    /**
     * Exits without action when an upload is running or shown as uploading, when the staged file
     * is missing or empty, or when the meta cannot be read. Otherwise it uploads the staged file
     * under the saved name.
     */
    fun resumeIfAny() {
        scope.launch {
            if (running || _state.value.status == "uploading") return@launch
            if (!pendingFile.isFile || pendingFile.length() < 1L) return@launch
            val meta = loadMeta() ?: return@launch
            if (!tryStart()) return@launch
            try {
                runUpload(pendingFile, meta.fileName, resume = true)
            } finally {
                running = false
            }
        }
    }

    /**
     * Sets 1% first so the UI shows activity before the session call. Any failure becomes an error
     * state that keeps the last pct and truncates the message to 120 characters; the staged files
     * stay for a later resume.
     */
    private suspend fun runUpload(file: File, fileName: String, resume: Boolean = false) {
        withContext(Dispatchers.Main) {
            _state.value = UploadState(
                status = "uploading",
                pct = 1,
                label = if (resume) "Продолжаем загрузку…" else "Загрузка трека…",
                fileName = fileName,
            )
        }
        try {
            var session = startSession(fileName, file.length())
            val result = uploadChunks(file, session)
            clearPending()
            withContext(Dispatchers.Main) {
                _state.value = UploadState(status = "done", pct = 100, result = result)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                _state.value = UploadState(
                    status = "error",
                    pct = _state.value.pct,
                    error = e.message?.take(120) ?: "Не удалось загрузить",
                    fileName = fileName,
                )
            }
        }
    }

    /**
     * Reuses the server's active session only when both size and name match. A 404 from the lookup
     * means there is no session, so a new one is started. Other HTTP errors propagate into
     * runUpload's error state.
     */
    private suspend fun startSession(fileName: String, totalSize: Long): ProfileMusicUploadSessionDto {
        return try {
            val existing = api.activeProfileMusicUploadSession()
            if (existing.totalSize == totalSize && existing.fileName == fileName) {
                existing
            } else {
                api.startProfileMusicUploadSession(ProfileMusicUploadSessionRequest(fileName, totalSize))
            }
        } catch (e: HttpException) {
            if (e.code() == 404) {
                api.startProfileMusicUploadSession(ProfileMusicUploadSessionRequest(fileName, totalSize))
            } else {
                throw e
            }
        }
    }

    private suspend fun uploadChunks(file: File, session: ProfileMusicUploadSessionDto): ProfileMusicDto {
        // A bad server offset is clamped into the file range, and a zero or small chunkSize is
        // raised to 64 KiB.
        var offset = session.offset.coerceIn(0L, session.totalSize)
        val chunkSize = session.chunkSize.coerceAtLeast(65536)
        val uploadId = session.uploadId
        val totalSize = session.totalSize
        val baseUrl = BackendUrl.base
        val mediaType = "application/octet-stream".toMediaType()

        while (offset < totalSize) {
            // With totalSize 200000, chunkSize 65536 and offset 196608, end is 200000, so the last
            // chunk is 3392 bytes.
            val end = min(offset + chunkSize, totalSize)
            val size = (end - offset).toInt()
            val buf = ByteArray(size)
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(offset)
                raf.readFully(buf)
            }
            var retries = 0
            var sent = false
            // The same chunk is resent until it succeeds or the retry budget runs out.
            while (!sent && retries < MAX_RETRIES) {
                try {
                    val req = Request.Builder()
                        .url("$baseUrl/api/profile-music/me/upload/session/$uploadId")
                        .put(buf.toRequestBody(mediaType))
                        .header("X-Chunk-Offset", offset.toString())
                        .build()
                    // The offset in the server's reply replaces the local one, so the server
                    // decides where the next chunk starts. If an error body fails to decode as
                    // ErrorResponse, that exception is also caught below and counted as a retry.
                    okHttp.newCall(req).execute().use { resp ->
                        val bodyStr = resp.body?.string().orEmpty()
                        if (resp.isSuccessful) {
                            val data = json.decodeFromString<ProfileMusicUploadChunkResponse>(bodyStr)
                            offset = data.offset
                        } else {
                            val err = json.decodeFromString<ErrorResponse>(bodyStr).error
                            throw IllegalStateException(err ?: "HTTP ${resp.code}")
                        }
                    }
                    // Capped at 99 so that 100 appears only after completion succeeds; offset
                    // 100000 of 200000 gives 50.
                    val pct = min(99, (offset * 100 / totalSize).toInt())
                    withContext(Dispatchers.Main) {
                        _state.value = _state.value.copy(
                            pct = pct,
                            label = if (pct >= 99) "Обработка…" else "Загрузка… $pct%",
                        )
                    }
                    sent = true
                } catch (e: Exception) {
                    // The wait grows linearly, 1.2 s, then 2.4 s and so on. The tenth failure
                    // rethrows and ends the upload.
                    retries++
                    if (retries >= MAX_RETRIES) throw e
                    withContext(Dispatchers.Main) {
                        _state.value = _state.value.copy(label = "Связь пропала — повтор $retries/$MAX_RETRIES…")
                    }
                    delay(RETRY_BASE_MS * retries)
                    try {
                        // If the same session reports a different offset, that offset is adopted
                        // and the inner loop exits. The outer loop then reads the buffer again
                        // from the new position.
                        val check = api.activeProfileMusicUploadSession()
                        if (check.uploadId == uploadId && check.offset != offset) {
                            // A moved offset needs a fresh read of the file at that position.
                            offset = check.offset
                            sent = true
                        }
                    } catch (ignored: Exception) {
                        // Resyncing the offset is best-effort; the chunk is retried anyway.
                    }
                }
            }
        }

        withContext(Dispatchers.Main) {
            _state.value = _state.value.copy(pct = 99, label = "Обработка…")
        }
        // Server-side finalisation returns the stored track, which runUpload publishes as the
        // result.
        return api.completeProfileMusicUpload(uploadId)
    }

    private fun saveMeta(fileName: String, totalSize: Long) {
        // Backslashes are escaped before quotes so the added escape characters are not doubled;
        // a"b is written as a\"b.
        val escaped = fileName.replace("\\", "\\\\").replace("\"", "\\\"")
        metaFile.writeText("""{"fileName":"$escaped","totalSize":$totalSize}""")
    }

    private fun loadMeta(): PendingMeta? = runCatching {
        // Any read or parse failure yields null, which makes resumeIfAny give up quietly.
        json.decodeFromString<PendingMeta>(metaFile.readText())
    }.getOrNull()

    private fun clearPending() {
        // Failures to delete are ignored, and leftovers are overwritten by the next pick.
        runCatching { pendingFile.delete() }
        runCatching { metaFile.delete() }
    }

    /**
     * Only resets the published state; it neither stops a running upload nor removes the staged
     * files.
     */
    fun clearResult() {
        _state.value = UploadState()
    }

    companion object {
        private const val MAX_RETRIES = 10
        private const val RETRY_BASE_MS = 1200L
    }
}
