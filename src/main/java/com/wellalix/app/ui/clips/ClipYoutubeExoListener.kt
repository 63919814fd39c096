/*
 * Maps ExoPlayer events onto Compose flags for buffering, first frame and paused UI. For YouTube
 * clips it fires the end callback once per shared flag.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

class ClipYoutubeExoListener(
    private val isYt: Boolean,
    private val endedOnce: Ref.BooleanRef,
    private val endedCb: State<(() -> Unit)?>,
    private val buffering: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val hasFrame: MutableState<Boolean>,
    private val pausedUi: MutableState<Boolean>,
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        // Idle also counts as buffering; ready and ended set the flag to false.
        buffering.value = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
        if (state == Player.STATE_READY) buffering.value = false
        if (state == Player.STATE_ENDED) {
            // endedOnce is shared by reference, so repeated end events call back only once. The
            // callback is read from State at call time to pick up the latest lambda.
            if (isYt && !endedOnce.element) {
                endedOnce.element = true
                endedCb.value?.invoke()
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) hasFrame.value = true
        // A stop caused by reaching the end is not shown as paused.
        pausedUi.value = !isPlaying && exoPlayer.playbackState != Player.STATE_ENDED
    }

    override fun onRenderedFirstFrame() {
        hasFrame.value = true
        buffering.value = false
    }
}
