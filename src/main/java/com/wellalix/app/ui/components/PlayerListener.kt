/*
 * Mirrors ExoPlayer events into Compose state for a video note and drives its recovery. State
 * changes set the flags the UI reads. READY syncs progress and starts a play that was requested
 * before the player was ready, tracked by pendingPlay. ENDED stops playback and rewinds. An error
 * invalidates the cached copy and rebinds the player once to a network URL, guarded by
 * autoRetried, and a second error shows the error state.
 */
package com.wellalix.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.wellalix.app.media.LocalMediaCache

internal class PlayerListener(
    private val playing: MutableState<Boolean>,
    private val ended: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val messageId: Long,
    private val ready: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
    private val durationMs: MutableState<Long>,
    private val positionMs: MutableState<Long>,
    private val scrubbing: MutableState<Boolean>,
    private val progress: MutableFloatState,
    private val localFile: MutableState<Boolean>,
    private val bufferProgress: MutableFloatState,
    private val pendingPlay: MutableState<Boolean>,
    private val context: Context,
    private val remoteForCache: String,
    private val playUrl: String,
    private val autoRetried: MutableState<Boolean>,
    private val activeUrl: MutableState<String>
) : Player.Listener {
    /**
     * Starting to play clears ended and buffering. Stopping leaves both flags as they are.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
        if (isPlaying) {
            ended.value = false
            buffering.value = false
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                ready.value = true
                buffering.value = false
                error.value = false
                // Volume is set back to full each time the player reaches READY.
                player.volume = 1f
                syncProgressFromPlayer(
                    durationMs,
                    positionMs,
                    scrubbing,
                    progress,
                    localFile,
                    bufferProgress,
                    player
                )
                // A play queued while the player was not ready, including one queued by the error
                // retry below, runs here. The flag is cleared first so that later READY
                // transitions do not restart playback.
                if (pendingPlay.value) {
                    pendingPlay.value = false
                    ended.value = false
                    player.playWhenReady = true
                    player.play()
                }
            }
            // Local files never show the buffering indicator.
            Player.STATE_BUFFERING ->
                if (!localFile.value) {
                    buffering.value = true
                }
            // Ending cancels any queued play and shows the start position. The seek to 0 is
            // skipped when the player is already there.
            Player.STATE_ENDED -> {
                pendingPlay.value = false
                player.playWhenReady = false
                playing.value = false
                ended.value = true
                buffering.value = false
                VideoNotePlayback.clearIf(messageId)
                resetToStartVisual(progress, positionMs)
                if (player.currentPosition != 0L) {
                    player.seekTo(0L)
                }
            }
            // IDLE only clears buffering and leaves every other flag unchanged.
            Player.STATE_IDLE -> buffering.value = false
        }
    }

    override fun onPlayerError(playbackError: PlaybackException) {
        playing.value = false
        ended.value = false
        player.playWhenReady = false
        // The cache entry is invalidated on every error, whether it is the first or a repeat.
        LocalMediaCache.invalidate(context, messageId, remoteForCache)
        // Retry once from the network source before showing the error state.
        if (!autoRetried.value) {
            // This is set before rebinding, so an error during the retry falls through to the
            // error state below.
            autoRetried.value = true
            ready.value = false
            buffering.value = true
            // pendingPlay makes the READY branch start playback once the rebound source is
            // prepared.
            pendingPlay.value = true
            error.value = false
            // Picks remoteForCache if it starts with http, otherwise playUrl if that does,
            // otherwise remoteForCache unless it is blank, otherwise playUrl. For example,
            // remoteForCache "a.mp4" and playUrl "b.mp4" pick "a.mp4".
            val httpUrl = remoteForCache.takeIf { it.startsWith("http") }
                ?: playUrl.takeIf { it.startsWith("http") }
                ?: remoteForCache.ifBlank { playUrl }
            rebindAndPrepare(
                activeUrl,
                localFile,
                ready,
                buffering,
                error,
                ended,
                pendingPlay,
                player,
                httpUrl,
                fromMediaError = true
            )
            return
        }
        // On a second failure autoRetried is already true, so the error shows and nothing stays
        // queued.
        error.value = true
        buffering.value = false
        pendingPlay.value = false
    }
}
