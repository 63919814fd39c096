package com.wellalix.app.ui.clips

import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.local.ClipQuality
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.data.model.TvChannelDto
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import java.io.File

/** The backend's proxy path segment for a clip's service; a blank service means YouTube. */
private fun clipProxyService(clip: ClipItemDto): String =
    clip.service.ifBlank { "youtube" }.trim().lowercase().let { if (it == "youtube") "yt" else it }

/** Streamable address of a clip through the backend proxy, in the chosen quality. */
fun buildClipStreamUrl(clip: ClipItemDto, quality: ClipQuality): String =
    "${BackendUrl.base}/api/clips/${clipProxyService(clip)}/stream/${clip.videoId}?quality=${quality.key}"

/** Whole-file (mp4) address of a clip through the backend proxy, for downloading. */
fun buildClipFileUrl(clip: ClipItemDto): String =
    "${BackendUrl.base}/api/clips/${clipProxyService(clip)}/file/${clip.videoId}"

/** A TV channel as a feed item of service "tv"; its stream plays as the embed address. */
fun TvChannelDto.toClipItem(country: String): ClipItemDto = ClipItemDto(
    id = "tv_${country}_$id",
    service = "tv",
    videoId = id,
    title = title,
    thumbUrl = logoUrl,
    embedUrl = streamUrl,
    channelTitle = groupTitle.ifBlank { group },
)

/** Downloads the clip for the status editor, moving the prepare percentage as bytes arrive. */
internal fun openToStatusFile(vm: ClipsViewModel, clip: ClipItemDto): File =
    vm.downloadClipPreviewForEditor(clip) { pct ->
        vm._state.update { it.copy(toStatusPreparePct = pct) }
    }

/** While the server prepares the clip, the label steps through what is happening. */
internal suspend fun openToStatusTicker(vm: ClipsViewModel) {
    val steps = listOf("Подготавливаем клип на сервере…", "Скачиваем клип…", "Почти готово…")
    var i = 0
    while (true) {
        delay(2_500)
        i = (i + 1).coerceAtMost(steps.lastIndex)
        vm._state.update { if (it.toStatusPreparing) it.copy(toStatusPrepareLabel = steps[i]) else it }
    }
}
