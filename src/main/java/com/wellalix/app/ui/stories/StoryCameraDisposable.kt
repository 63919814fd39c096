/*
 * Releases camera resources when the hosting Compose effect is disposed: stops any active
 * recording, unbinds all use cases from the process camera provider, then shuts down the camera
 * executor.
 */
package com.wellalix.app.ui.stories

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.util.concurrent.ExecutorService

internal class StoryCameraDisposable(
    private val disposableScope: DisposableEffectScope,
    private val cameraExecutor: ExecutorService,
    private val activeRecording: MutableState<Recording?>,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Each camera step runs inside runCatching, so a failing stop or unbind still lets the
        // executor shut down.
        runCatching { activeRecording.value?.stop() }
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        cameraExecutor.shutdown()
    }
}
