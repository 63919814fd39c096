/*
 * Tears down video-note recording resources when its disposable effect ends. It stops any active
 * recording, releases the preview player, unbinds all camera use cases and then shuts down the
 * camera executor.
 */
package com.wellalix.app.ui.components

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.ExecutorService

internal class VideoNoteRecorderCleanup(
    private val scope: DisposableEffectScope,
    private val cameraExecutor: ExecutorService,
    private val activeRecording: MutableState<Recording?>,
    private val previewPlayer: ExoPlayer,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Each of the first three steps is wrapped in runCatching, so an exception in one does not
        // stop the later ones from running.
        runCatching { getActiveRecording(activeRecording)?.stop() }
        runCatching { previewPlayer.release() }
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        cameraExecutor.shutdown()
    }
}
