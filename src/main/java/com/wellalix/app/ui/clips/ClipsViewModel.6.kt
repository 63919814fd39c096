package com.wellalix.app.ui.clips

import android.content.Context
import androidx.lifecycle.ViewModel
import com.wellalix.app.data.local.ClipQuality
import com.wellalix.app.data.model.ClipItemDto
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ClipsViewModel(private val appContext: Context) : ViewModel() {
    private val _state = MutableStateFlow(ClipsUiState())
    private var prepareJob: Job? = null

    fun retryPrepareToStatus() {
        val clip = _state.value.toStatusClip ?: return
        openToStatus(clip)
    }

    /**
     * Превью по потоковой ссылке (без скачивания mp4); для не-YouTube клипов — миниатюра.
     */
    fun openToStatusWithStreamPreview() {
        val clip = _state.value.toStatusClip ?: return
        // Only YouTube clips with a video id get a stream URL. Other clips use the thumbnail, or
        // null when it is blank.
        val streamUrl = if (clip.service.equals("youtube", ignoreCase = true) && clip.videoId.isNotBlank()) {
            buildClipStreamUrl(clip, ClipQuality.P360)
        } else {
            clip.thumbUrl.takeIf { it.isNotBlank() }
        }
        _state.update {
            it.copy(
                toStatusPublishing = false,
                toStatusUploadProgress = -1,
                toStatusError = null,
                toStatusPreviewUrl = streamUrl
            )
        }
    }

    fun dismissToStatus() {
        // Dismissing is ignored while publishing is in progress.
        if (_state.value.toStatusPublishing) return
        prepareJob?.cancel()
        clearLocalPreviewFile()
        _state.update {
            it.copy(
                toStatusClip = null,
                toStatusPublishing = false,
                toStatusUploadProgress = -1,
                toStatusStep = "",
                toStatusError = null,
                toStatusPreviewUrl = null
            )
        }
    }

    /** Скачивает клип в кеш приложения для превью в редакторе статуса. */
    private fun downloadClipPreviewForEditor(clip: ClipItemDto, onProgress: (Int) -> Unit = {}): File {
        require(clip.videoId.isNotBlank()) { "Этот клип нельзя выложить в статус" }
        // A blank service counts as YouTube, and the comparison ignores case and surrounding
        // spaces.
        val service = clip.service.ifBlank { "youtube" }.trim().lowercase()
        require(service in setOf("youtube", "rutube", "tiktok")) {
            "Поддерживаются YouTube и RuTube"
        }
        val url = buildClipFileUrl(clip)

        val dir = File(appContext.cacheDir, "clip-status-preview").apply { mkdirs() }
        // The timestamp gives each download its own file, even for the same clip.
        val out = File(dir, "clip_${service}_${clip.videoId}_${System.currentTimeMillis()}.mp4")

        val client = okhttp3.OkHttpClient.Builder()
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(300, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .build()

        val request = okhttp3.Request.Builder()
            .url(url)
            .get()
            .build()

        // execute() is synchronous, so this function blocks its calling thread until the download
        // finishes or times out.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val err = response.body?.string().orEmpty()
                val apiMsg = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(err)?.groupValues?.getOrNull(1)
                    ?.replace("\\u0027", "'")
                    ?.takeIf { it.isNotBlank() }
                throw IllegalStateException(
                    apiMsg ?: when (response.code) {
                        504 -> "Скачивание заняло слишком много времени. Попробуйте другой клип."
                        408 -> "Скачивание заняло слишком много времени. Попробуйте другой клип."
                        422 -> "Этот клип нельзя выложить в статус (эфир или недоступен)"
                        400 -> "Некорректный клип или сервис"
                        else -> "Сервер не отдал клип (${response.code})"
                    }
                )
            }
            val body = response.body ?: throw IllegalStateException("Пустой ответ сервера")
            // A length of zero or an unknown length becomes -1, which switches progress to the 512
            // KB-per-percent estimate.
            val total = body.contentLength().takeIf { it > 0 } ?: -1L
            var lastPct = -1
            var downloaded = 0L

            body.byteStream().use { input ->
                out.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // The size check runs after each write, so up to one 64 KB buffer past 160
                        // MB can be written before the partial file is deleted and the download
                        // fails.
                        val maxChunkBytes = 160 * 1024 * 1024L
                        if (downloaded > maxChunkBytes) {
                            out.delete()
                            throw IllegalStateException("Клип слишком большой для превью (макс. 160 МБ)")
                        }
                        // Without a known length, progress grows by 1% per 512 KB and stops at 90%
                        val pct =
                            if (total > 0) ((downloaded * 100) / total).toInt().coerceIn(0, 99)
                            else (downloaded / (512 * 1024)).toInt().coerceIn(0, 90)
                        // Progress is reported only when the percentage changes, not on every
                        // buffer.
                        if (pct != lastPct) {
                            lastPct = pct
                            onProgress(pct)
                        }
                    }
                }
            }

            // A missing file or one under 8,000 bytes is treated as broken and deleted rather than
            // returned.
            if (!out.isFile || out.length() < 8_000L) {
                out.delete()
                throw IllegalStateException("Файл клипа повреждён или пуст")
            }
            onProgress(100)
            return out
        }
    }

    fun clearToast() {
        _state.update { it.copy(toast = null) }
    }

    fun showToast(message: String) {
        _state.update { it.copy(toast = message) }
    }

    fun clearPublishSuccess() {
        _state.update { it.copy(publishSuccess = null) }
    }
}
