/*
 * Runs one shutter gesture on the pointer-input coroutine, from first touch to release. It times
 * the press with elapsedRealtime and waits on pointer events. Once the press reaches 280 ms, it
 * starts a video through the shared recording state. The finally block then decides the outcome
 * from longHolding and the elapsed time: stop and deliver the video, take a photo, or do nothing.
 */
package com.wellalix.app.ui.stories

import android.os.SystemClock
import androidx.camera.core.ImageCapture
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import android.content.Context
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shutter press handling: a short tap takes a photo, holding for 280 ms or longer
 * starts a video that is stopped once all pointers are released.
 */
internal suspend fun AwaitPointerEventScope.storyCameraPress(
    ready: MutableState<Boolean>,
    capturing: MutableState<Boolean>,
    stopGate: AtomicBoolean,
    context: Context,
    cameraExecutor: ExecutorService,
    recording: MutableState<Boolean>,
    videoCapture: MutableState<VideoCapture<Recorder>?>,
    startedAt: MutableLongState,
    activeRecording: MutableState<Recording?>,
    progress: MutableFloatState,
    latestOnVideo: State<(File) -> Unit>,
    error: MutableState<String>,
    latestOnDismiss: State<() -> Unit>,
    imageCapture: MutableState<ImageCapture?>,
    latestOnPhoto: State<(File) -> Unit>,
) {
    // The down is consumed before the ready and busy checks, so a press made while the camera is
    // not ready or is mid-capture is swallowed with no action.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    if (!ready.value || capturing.value) return

    // pressedAt anchors both the 280 ms timeout and the final tap-or-hold decision.
    val pressedAt = SystemClock.elapsedRealtime()
    var longHolding = false
    try {
        do {
            // Until the video starts, the wait ends at the 280 ms mark, so a finger held still
            // starts recording on time; a null event means none arrived by then.
            val event = if (longHolding) awaitPointerEvent()
            else withTimeoutOrNull(pressedAt + 280 - SystemClock.elapsedRealtime()) { awaitPointerEvent() }
            // A null event means the timeout fired, so there is no change to consume. A non-null
            // event with an empty change list breaks out of the loop, which goes straight to the
            // finally block.
            val change = if (event == null) null else event.changes.firstOrNull() ?: break
            val now = SystemClock.elapsedRealtime()
            // For example, pressed at t=1000 with a move at t=1100: the next wait is limited to
            // 180 ms, so at t=1280 the timeout yields null and video starts here. If 280 ms have
            // already passed, the timeout is not positive and the wait returns null at once.
            if (!longHolding && now - pressedAt >= 280) {
                longHolding = true
                storyCameraDialogStartVideo(
                    stopGate = stopGate,
                    context = context,
                    cameraExecutor = cameraExecutor,
                    recording = recording,
                    capturing = capturing,
                    ready = ready,
                    videoCapture = videoCapture,
                    startedAt = startedAt,
                    activeRecording = activeRecording,
                    progress = progress,
                    latestOnVideo = latestOnVideo,
                    error = error,
                )
            }
            // Consuming each change keeps other pointer handlers from reacting to the same
            // gesture.
            change?.consume()
        } while (event == null || event.changes.any { it.pressed })
    } finally {
        // Every exit path reaches this point, whether by release, break or an exception. A started
        // video is always stopped with deliver = true.
        if (longHolding) {
            storyCameraDialogStopVideo(
                stopGate = stopGate,
                activeRecording = activeRecording,
                recording = recording,
                latestOnDismiss = latestOnDismiss,
                deliver = true,
            )
        } else if (SystemClock.elapsedRealtime() - pressedAt < 280) {
            // No video was started and the press lasted under 280 ms, so the press counts as a
            // tap.
            storyCameraDialogTakePhoto(
                context = context,
                cameraExecutor = cameraExecutor,
                ready = ready,
                recording = recording,
                capturing = capturing,
                imageCapture = imageCapture,
                latestOnPhoto = latestOnPhoto,
                error = error,
            )
        }
    }
}
