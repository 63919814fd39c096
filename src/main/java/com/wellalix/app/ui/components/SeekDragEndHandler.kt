/*
 * Finishes a seek drag by clearing the seeking flag and, only if the drag start recorded that the
 * ExoPlayer was running, resuming it for this message. resumeAfterDrag is shared with the start
 * and cancel handlers.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

internal class SeekDragEndHandler(
    private val resumeAfterDrag: Ref.BooleanRef,
    private val scope: PointerInputScope,
    private val seeking: MutableState<Boolean>,
    private val playerState: MutableState<ExoPlayer?>,
    private val messageId: Long,
    private val playing: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        seeking.value = false
        if (resumeAfterDrag.element) {
            playerState.value?.let { player ->
                runCatching {
                    VoicePlayback.request(messageId)
                    player.playWhenReady = true
                    player.play()
                    playing.value = true
                }
            }
        }
        // Always reset, whether or not a resume happened, so the next gesture starts from false.
        resumeAfterDrag.element = false
    }
}
