/*
 * Runs one press-and-hold recording gesture: on the first down it checks readiness and starts
 * recording through startRecording, then follows the pointer's offset from that down point until
 * no pointer is pressed. A leftward, mostly horizontal drag past cancelPx arms cancel. An upward,
 * mostly vertical drag past lockPx latches the lock in both the Compose state and lockedRef. The
 * finally block runs on release and on coroutine cancellation. If the recording is locked it only
 * resets the slide UI and leaves recording running; otherwise it calls stopRecording with
 * keepCaptureMode = true and whether the last event was a cancel drag.
 */
package com.wellalix.app.ui.components

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.Density
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.awaitRecordingGesture(
    cancelPx: Float,
    lockPx: Float,
    density: Density,
    lockedRef: AtomicBoolean,
    ready: MutableState<Boolean>,
    finishing: MutableState<Boolean>,
    finishingGate: AtomicBoolean,
    context: Context,
    cancelRef: AtomicBoolean,
    recordingSegments: MutableList<File>,
    cameraExecutor: ExecutorService,
    recording: MutableState<Boolean>,
    flipping: MutableState<Boolean>,
    resumeAfterFlip: MutableState<Boolean>,
    videoCapture: MutableState<VideoCapture<Recorder>?>,
    outputFile: MutableState<File?>,
    sendOnFinalize: MutableState<Boolean>,
    dismissOnFinalize: MutableState<Boolean>,
    cancelArmed: MutableState<Boolean>,
    locked: MutableState<Boolean>,
    slideXDp: MutableFloatState,
    elapsedBeforeSegment: MutableLongState,
    startedAt: MutableLongState,
    flipAfterFinalize: MutableState<Boolean>,
    previewPlayer: ExoPlayer,
    autoStart: Boolean,
    activeRecording: MutableState<Recording?>,
    previewOnFinalize: MutableState<Boolean>,
    frontCamera: MutableState<Boolean>,
    previewFile: MutableState<File?>,
    inPreview: MutableState<Boolean>,
    previewPlaying: MutableState<Boolean>,
    previewProgress: MutableFloatState,
    trimStartMs: MutableLongState,
    trimEndMs: MutableLongState,
    previewDurationMs: MutableLongState,
    camera: MutableState<Camera?>,
    torchAvailable: MutableState<Boolean>,
    torchOn: MutableState<Boolean>,
    error: MutableState<String?>,
    latestOnDismiss: State<() -> Unit>,
    latestOnRecorded: State<(File) -> Unit>,
    circular: Boolean,
) {
    // requireUnconsumed = false still catches a down that something else already consumed, and
    // consuming it here keeps other handlers from reacting to it.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    // This return happens before startRecording and outside the try, so a press while not ready or
    // while finishing never reaches stopRecording.
    if (!isReady(ready) || isFinishing(finishing)) return
    startRecording(
        finishingGate,
        context,
        lockedRef,
        cancelRef,
        recordingSegments,
        cameraExecutor,
        recording,
        flipping,
        resumeAfterFlip,
        finishing,
        ready,
        videoCapture,
        outputFile,
        sendOnFinalize,
        dismissOnFinalize,
        cancelArmed,
        locked,
        slideXDp,
        elapsedBeforeSegment,
        startedAt,
        flipAfterFinalize,
        previewPlayer,
        autoStart,
        activeRecording,
        previewOnFinalize,
        frontCamera,
        previewFile,
        inPreview,
        previewPlaying,
        previewProgress,
        trimStartMs,
        trimEndMs,
        previewDurationMs,
        camera,
        torchAvailable,
        torchOn,
        error,
        latestOnDismiss,
        latestOnRecorded,
    )
    // Offsets are measured from the original down point, not from the previous event, so
    // thresholds compare against the whole drag distance.
    val startX = down.position.x
    val startY = down.position.y
    var cancelled = false
    try {
        // Sliding left arms cancel, sliding up locks the recording.
        while (true) {
            val event = awaitPointerEvent()
            // An event with no changes ends the loop, and the finally block still decides whether
            // to stop.
            val change = event.changes.firstOrNull() ?: break
            val dx = change.position.x - startX
            val dy = change.position.y - startY
            // The drag must be at least as horizontal as vertical, so a tie counts as horizontal.
            // With cancelPx = 100, dx = -120 and dy = -30 gives true, but dx = -120 and dy = -150
            // gives false.
            val isHorizontal = dx <= -cancelPx && abs(dx) >= abs(dy)
            // This uses a strict > and excludes horizontal, so a diagonal tie never locks. With
            // lockPx = 80, dy = -100 and dx = -20 locks.
            val shouldLock =
                dy <= -lockPx && abs(dy) > abs(dx) && !isHorizontal
            // Only the latest event counts, so sliding back right before release undoes the
            // cancel.
            cancelled = isHorizontal
            // Cancel is only shown as armed while unlocked, even though cancelled itself still
            // follows later horizontal drags.
            setCancelArmed(cancelArmed, isHorizontal && !isLocked(locked))
            // Rightward drags are clamped to 0. At density 2, dx = -60 px shows as -30 dp.
            setSlideXDp(slideXDp, with(density) { dx.coerceAtMost(0f).toDp().value })
            // The lock latches once; the finally block then ignores cancelled entirely.
            if (shouldLock && !isLocked(locked) && !cancelled) {
                setLocked(locked, true)
                lockedRef.set(true)
                setCancelArmed(cancelArmed, false)
                setSlideXDp(slideXDp, 0f)
            }
            change.consume()
            // The loop exits only when the last pointer is lifted.
            if (!event.changes.any { it.pressed }) break
        }
    } finally {
        // Releasing the press stops the recording unless it was locked.
        if (isLocked(locked)) {
            // A locked recording keeps going after release, so only the drag feedback is reset.
            setCancelArmed(cancelArmed, false)
            setSlideXDp(slideXDp, 0f)
        } else {
            stopRecording(
                circular,
                finishingGate,
                lockedRef,
                cancelRef,
                recording,
                activeRecording,
                latestOnDismiss,
                finishing,
                camera,
                torchOn,
                flipAfterFinalize,
                flipping,
                startedAt,
                elapsedBeforeSegment,
                sendOnFinalize,
                dismissOnFinalize,
                previewOnFinalize,
                cancelArmed,
                locked,
                slideXDp,
                !cancelled,
                keepCaptureMode = true,
            )
        }
    }
}
