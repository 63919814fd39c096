/*
 * Mirrors player events into two Compose states, one for readiness and one for a user-facing error
 * message. Reaching the ready state or rendering the first frame marks the preview ready and
 * clears any error. A playback error sets the message and clears readiness.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PreviewPlayerListener internal constructor(
    private val previewReadyState: MutableState<Boolean>,
    private val previewErrorState: MutableState<String?>,
) : Player.Listener {
    /**
     * Other states, such as buffering or ended, change nothing here, so an earlier ready flag or
     * error stays.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            setPreviewReady(previewReadyState, true)
            setPreviewError(previewErrorState, null)
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        setPreviewError(
            previewErrorState,
            "Не удалось загрузить превью. Можно опубликовать — сервер скачает клип сам.",
        )
        setPreviewReady(previewReadyState, false)
    }

    override fun onRenderedFirstFrame() {
        setPreviewReady(previewReadyState, true)
        setPreviewError(previewErrorState, null)
    }
}
