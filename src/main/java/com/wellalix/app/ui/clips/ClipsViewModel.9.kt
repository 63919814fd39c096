package com.wellalix.app.ui.clips

import com.wellalix.app.data.api.BackendUrl
import android.content.Context
import androidx.lifecycle.ViewModel
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.entertainment.YoutubeLocalStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ClipsViewModel(
    private val appContext: Context,
) : ViewModel() {

    private val _state = MutableStateFlow(ClipsUiState())

    // Points the thumbnail and embed URLs of a YouTube clip at the server's proxy endpoints.
    private fun normalizeYtClip(clip: ClipItemDto): ClipItemDto {
        val vid = clip.videoId.trim()
        if (vid.isBlank()) return clip
        val base = BackendUrl.base
        return clip.copy(
            source = "youtube",
            thumbUrl = when {
                clip.thumbUrl.startsWith("http") -> "$base/api/clips/yt/thumb/$vid"
                clip.thumbUrl.startsWith("/") -> base + clip.thumbUrl
                clip.thumbUrl.isNotBlank() -> base + "/" + clip.thumbUrl.trimStart(*charArrayOf())
                else -> "$base/api/clips/yt/thumb/$vid"
            },
            embedUrl = when {
                clip.embedUrl.startsWith("http") -> clip.embedUrl
                clip.embedUrl.startsWith("/") -> base + clip.embedUrl
                clip.embedUrl.isNotBlank() -> base + "/" + clip.embedUrl.trimStart(*charArrayOf())
                else -> "$base/api/clips/yt/player/$vid"
            },
        )
    }

    fun openYtChannel(channelId: String, title: String = "") {
        val id = channelId.trim()
        if (id.isBlank()) {
            showToast("")
            return
        }
        _state.update {
            it.copy(
                tab = "youtube",
                source = "youtube",
                items = emptyList(),
                loading = true,
                error = null,
                hasMore = false,
                nextCursor = null,
                ytMode = "channel",
                ytChannelId = id,
                ytChannelTitle = title.ifBlank { "" },
            )
        }
        loadYoutubeHub()
    }

    fun toggleYtLike(clip: ClipItemDto) {
        val isNowLiked = YoutubeLocalStore.toggleLike(appContext, clip)
        showToast(if (isNowLiked) "В избранное" else "Убрано из избранного")
        if (_state.value.ytMode == "likes") loadYoutubeHub()
    }
}
