/*
 * Wraps the stop-recording call as an (Offset) -> Unit so it can be passed where a position
 * callback such as a tap handler is expected. It is built once with the recorder's shared state
 * holders and atomic flags, and each invocation forwards them to stopRecording in the same order
 * the hold gesture uses. The press position is ignored, so a tap anywhere stops the current
 * recording the same way.
 */
package com.wellalix.app.ui.components

import androidx.camera.core.Camera
import androidx.camera.video.Recording
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fields are state holders and atomics rather than plain values, so each invocation acts on the
 * recording state as it is at that moment, not as it was at construction.
 */
internal class StopRecordingAction(
    private val circular: Boolean,
    private val finishingGate: AtomicBoolean,
    private val lockedRef: AtomicBoolean,
    private val cancelRef: AtomicBoolean,
    private val recording: MutableState<Boolean>,
    private val activeRecording: MutableState<Recording?>,
    private val latestOnDismiss: State<() -> Unit>,
    private val finishing: MutableState<Boolean>,
    private val camera: MutableState<Camera?>,
    private val torchOn: MutableState<Boolean>,
    private val flipAfterFinalize: MutableState<Boolean>,
    private val flipping: MutableState<Boolean>,
    private val startedAt: MutableLongState,
    private val elapsedBeforeSegment: MutableLongState,
    private val sendOnFinalize: MutableState<Boolean>,
    private val dismissOnFinalize: MutableState<Boolean>,
    private val previewOnFinalize: MutableState<Boolean>,
    private val cancelArmed: MutableState<Boolean>,
    private val locked: MutableState<Boolean>,
    private val slideXDp: MutableFloatState,
) : (Offset) -> Unit {
    /**
     * Nothing here filters repeated invocations; every tap calls stopRecording again with the same
     * holders.
     */
    override fun invoke(_pressPosition: Offset) {
        // Passes true where the hold gesture passes !cancelled, so a tap never takes the cancel
        // path, and uses keepCaptureMode = false where the gesture uses true; cancelActive sets
        // previewOnFinalize, so the stopped locked note opens its preview.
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
            true,
            cancelActive = true,
            keepCaptureMode = false,
        )
    }
}
