/*
 * Turns player events into shared UI state for one story video. Buffering sets a flag, ready
 * clears it and calls the ready callback, and ended calls the ended callback. On an error it
 * either switches playUrl to the network address or marks the load as failed.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class StoryVideoPlayerListener(
    private val endedCb: State<() -> Unit>,
    private val buffering: MutableState<Boolean>,
    private val readyCb: State<() -> Unit>,
    private val resolvedPlayUrl: String,
    private val networkUrl: String,
    private val playUrl: MutableState<String>,
    private val loadError: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> buffering.value = true
            Player.STATE_READY -> {
                buffering.value = false
                readyCb.value()
            }
            Player.STATE_ENDED -> endedCb.value()
        }
    }

    /**
     * For example, if resolvedPlayUrl starts with file: and differs from networkUrl, playUrl
     * becomes networkUrl and nothing else changes. If resolvedPlayUrl already equals networkUrl,
     * or starts with neither prefix, the error path runs.
     */
    override fun onPlayerError(error: PlaybackException) {
        // A failing local copy is retried once from the network URL.
        val fallbackToNetwork = (resolvedPlayUrl.startsWith("file:") ||
            resolvedPlayUrl.startsWith("content://")) && resolvedPlayUrl != networkUrl
        if (fallbackToNetwork) {
            playUrl.value = networkUrl
            return
        }
        // On failure the ready callback still runs, with loadError set, so code waiting for
        // readiness is not left waiting.
        loadError.value = true
        buffering.value = false
        readyCb.value()
    }
}
