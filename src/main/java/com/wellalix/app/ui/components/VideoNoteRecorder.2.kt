package com.wellalix.app.ui.components

import android.content.Context
import android.os.SystemClock
import androidx.camera.core.Camera
import androidx.camera.video.Recording
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.util.MediaMerge
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

// Helpers for the video note recorder dialog: stopping or pausing a recording, switching the
// camera, toggling the torch and delivering the recorded file.

private fun stopRecording(
    pauseOnly: Boolean,
    stopGate: AtomicBoolean,
    recordingActive: AtomicBoolean,
    startRequested: AtomicBoolean,
    recordButtonDown: MutableState<Boolean>,
    activeRecording: MutableState<Recording?>,
    onFinalize: State<() -> Unit>,
    armed: MutableState<Boolean>,
    camera: MutableState<Camera?>,
    torchOn: MutableState<Boolean>,
    torchUnavailable: MutableState<Boolean>,
    torchState: MutableState<Boolean>,
    recordingStartElapsed: MutableLongState,
    totalRecordedMs: MutableLongState,
    stoppingUi: MutableState<Boolean>,
    requestStartActive: MutableState<Boolean>,
    lockedActive: MutableState<Boolean>,
    pauseActive: MutableState<Boolean>,
    cancelAfterStop: MutableState<Boolean>,
    cancelProgress: MutableFloatState,
    markPaused: Boolean,
    markRequestStart: Boolean = !markPaused,
    cancelActive: Boolean = markPaused && !pauseOnly,
    isPause: Boolean = false,
) {
    // Only the caller that flips the gate from false to true goes on, so repeated or overlapping
    // stop calls return here. The gate is released below only on the nothing-to-stop path.
    if (!stopGate.compareAndSet(false, true)) return
    // With the button up and no recording there is nothing to stop. The session is still finalized
    // unless this is a pause or markRequestStart is false.
    if (!recordButtonDown.value && activeRecording.value == null) {
        stopGate.set(false)
        if (markRequestStart && !isPause) onFinalize.value()
        return
    }
    armed.value = true
    // The torch is switched off before stopping, and any failure from the camera control is
    // ignored.
    runCatching { camera.value?.cameraControl?.enableTorch(false) }
    torchOn.value = false

    if (isPause) {
        torchUnavailable.value = true
        torchState.value = true
        // Add the length of the segment that just ended to the running total.
        val segmentMs = if (recordingStartElapsed.longValue > 0L) {
            SystemClock.elapsedRealtime() - recordingStartElapsed.longValue
        } else 0L
        totalRecordedMs.longValue += segmentMs
        stoppingUi.value = false
        requestStartActive.value = false
        lockedActive.value = false
    } else {
        stoppingUi.value = markPaused
        requestStartActive.value = markRequestStart
        lockedActive.value = cancelActive
        pauseActive.value = false
        cancelAfterStop.value = false
        recordingActive.set(false)
        startRequested.set(false)
        cancelProgress.floatValue = 0f
    }
    // The recording is cleared before stop() is called, so a later call finds null and cannot stop
    // it twice.
    val recording = activeRecording.value
    activeRecording.value = null
    if (!isPause) recordButtonDown.value = false
    recording?.stop()
}

/**
 * Switches the camera. While a recording is running, the current segment is stopped as a
 * pause instead; otherwise the lens facing is flipped.
 */
private fun flipCameraDuringRecording(
    cameraUnavailable: MutableState<Boolean>,
    micUnavailable: MutableState<Boolean>,
    unsupportedCamera: MutableState<Boolean>,
    camera: MutableState<Camera?>,
    torchOn: MutableState<Boolean>,
    torchUnavailable: MutableState<Boolean>,
    torchState: MutableState<Boolean>,
    lensFacing: MutableState<Boolean>,
    hasFrontCamera: Boolean,
    stopGate: AtomicBoolean,
    recordingActive: AtomicBoolean,
    startRequested: AtomicBoolean,
    activeRecording: MutableState<Recording?>,
    onFinalize: State<() -> Unit>,
    recordingStartElapsed: MutableLongState,
    totalRecordedMs: MutableLongState,
    stoppingUi: MutableState<Boolean>,
    requestStartActive: MutableState<Boolean>,
    lockedActive: MutableState<Boolean>,
    pauseActive: MutableState<Boolean>,
    cancelAfterStop: MutableState<Boolean>,
    cancelProgress: MutableFloatState,
) {
    if (cameraUnavailable.value || micUnavailable.value || unsupportedCamera.value) return

    runCatching { camera.value?.cameraControl?.enableTorch(false) }
    torchOn.value = false

    // A running recording is ended through the pause path.
    if (!torchUnavailable.value && torchState.value) {
        stopRecording(
            pauseOnly = hasFrontCamera,
            stopGate,
            recordingActive,
            startRequested,
            torchState,
            activeRecording,
            onFinalize,
            torchUnavailable,
            camera,
            torchOn,
            micUnavailable,
            cameraUnavailable,
            recordingStartElapsed,
            totalRecordedMs,
            stoppingUi,
            requestStartActive,
            lockedActive,
            pauseActive,
            cancelAfterStop,
            cancelProgress,
            markPaused = false,
            markRequestStart = false,
            isPause = true,
        )
        return
    }
    // The lens is flipped only when both flags are false.
    if (torchState.value || torchUnavailable.value) return
    lensFacing.value = !lensFacing.value
}

private fun toggleTorch(
    cameraUnavailable: MutableState<Boolean>,
    unsupportedCamera: MutableState<Boolean>,
    camera: MutableState<Camera?>,
    torchOn: MutableState<Boolean>,
    torchUnavailable: MutableState<Boolean>,
    torchState: MutableState<String?>
) {
    if (cameraUnavailable.value || unsupportedCamera.value) return
    val cameraRef = camera.value ?: return
    val next = !torchOn.value
    // The torch state is only updated if enableTorch does not throw.
    val result = runCatching {
        cameraRef.cameraControl.enableTorch(next)
        true
    }
    if (result.isSuccess) {
        torchOn.value = next
        torchUnavailable.value = true
    } else if (!torchUnavailable.value) {
        torchState.value = "Фонарик недоступен на этой камере"
    }
}

private fun deliverRecordedFile(
    segments: MutableList<File>,
    context: Context,
    totalRecordedMs: MutableLongState,
    onRecorded: State<(File) -> Unit>,
    latestFile: File
) {
    // This takes a copy first, because clear() empties the caller's list.
    val previous = segments.toList()
    segments.clear()
    totalRecordedMs.longValue = 0L
    val result = when {
        previous.isEmpty() -> latestFile
        else -> {
            val merged = File(context.cacheDir, "rec_merged_${System.currentTimeMillis()}.mp4")
            val all = previous + latestFile
            // If the merge returns null, the latest segment is delivered alone. The earlier
            // segments are deleted in either case, for example two earlier parts plus the latest
            // make three merge inputs.
            val output = MediaMerge.mergeMp4Segments(all, merged) ?: latestFile
            previous.forEach { runCatching { it.delete() } }
            output
        }
    }
    // The last segment is only kept when it is the file being delivered.
    if (result !== latestFile) {
        runCatching { latestFile.delete() }
    }
    onRecorded.value(result)
}
