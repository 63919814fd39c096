package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ProfileMusicDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteMusicClick(
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val player: ExoPlayer?,
    private val music: MutableState<ProfileMusicDto?>,
) : () -> Unit {
    override fun invoke() {
        // The network call runs off the main thread; on failure the local state is kept.
        scope.launch(Dispatchers.IO) {
            if (runCatching { api.deleteProfileMusic() }.isFailure) return@launch
            // The local state is cleared only after the server call succeeded
            withContext(Dispatchers.Main) {
                runCatching { player?.stop() }
                music.value = null
            }
        }
    }
}
