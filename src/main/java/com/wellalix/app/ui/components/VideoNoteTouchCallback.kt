/*
 * Intercepts window touch events to turn a press-and-drag gesture into cancel and lock actions for
 * video-note recording, and always passes the event on to the wrapped callback. The first DOWN or
 * MOVE seeds an origin in the shared refs. Later movement relative to that origin decides between
 * sliding left to cancel and dragging up to lock, and the result is written to Compose state and
 * atomic flags on the UI thread. On release, unless the gesture is locked, a flip is in progress
 * or finishing has started, it invokes the shared stopAction with whether to send the clip.
 */
package com.wellalix.app.ui.components

import android.app.Activity
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.Window
import androidx.appcompat.view.WindowCallbackWrapper
import androidx.camera.video.Recording
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal class VideoNoteTouchCallback(
    callback: Window.Callback,
    private val originSeeded: Ref.BooleanRef,
    private val originX: Ref.FloatRef,
    private val originY: Ref.FloatRef,
    private val cancelPx: Float,
    private val lockPx: Float,
    private val activity: Activity,
    private val cancelRef: AtomicBoolean,
    private val lockedRef: AtomicBoolean,
    private val finishingGate: AtomicBoolean,
    private val density: Density,
    private val flipping: MutableState<Boolean>,
    private val cancelArmed: MutableState<Boolean>,
    private val slideXDp: MutableFloatState,
    private val recording: MutableState<Boolean>,
    private val activeRecording: MutableState<Recording?>,
    private val locked: MutableState<Boolean>,
    private val stopAction: AtomicReference<(Boolean, Boolean) -> Unit>,
    private val flipAfterFinalize: MutableState<Boolean>,
    private val resumeAfterFlip: MutableState<Boolean>,
) : WindowCallbackWrapper(callback) {
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Moves made with more than one pointer are not tracked. UP and CANCEL are still handled
        // with several pointers down, so lifting the fingers still ends the gesture.
        if (event.pointerCount > 1 && event.actionMasked != ACTION_UP && event.actionMasked != ACTION_CANCEL) {
            return super.dispatchTouchEvent(event)
        }
        when (event.actionMasked) {
            ACTION_DOWN, ACTION_MOVE -> {
                // The origin uses raw screen coordinates and is only seeded while originSeeded is
                // false. If that flag is not reset before the next gesture, deltas are measured
                // from the old starting point.
                if (!originSeeded.element) {
                    originX.element = event.rawX
                    originY.element = event.rawY
                    originSeeded.element = true
                }
                val deltaX = event.rawX - originX.element
                val deltaY = event.rawY - originY.element
                // Example with lockPx 100 and cancelPx 120: dx -30, dy -150 detects lock, and dx
                // -200, dy -50 detects cancel. When both thresholds pass, the larger axis wins,
                // and when |dx| equals |dy| the move counts as cancel.
                val lockDetected = deltaY <= -lockPx && abs(deltaY) > abs(deltaX)
                val cancelDetected = deltaX <= -cancelPx && abs(deltaX) >= abs(deltaY)
                val shouldLock = lockDetected && !cancelDetected
                // deltaX and the detected flags are captured from this event, and all state reads
                // and writes happen on the UI thread.
                activity.runOnUiThread {
                    // Once finishing has started, drags are ignored unless a camera flip is in
                    // progress.
                    if (finishingGate.get() && !isFlipping(flipping)) {
                        return@runOnUiThread
                    }
                    // After locking, sliding no longer arms cancel and the slide offset stays at
                    // zero.
                    if (lockedRef.get()) {
                        setCancelArmed(cancelArmed, false)
                        setSlideXDp(slideXDp, 0f)
                        return@runOnUiThread
                    }
                    setCancelArmed(cancelArmed, cancelDetected)
                    cancelRef.set(cancelDetected)
                    // Only leftward movement is shown: a positive deltaX is clamped to 0 before
                    // pixels are converted to dp. For example, -90 px at density 3 gives -30 dp.
                    setSlideXDp(slideXDp, with(density) { deltaX.coerceAtMost(0f).toDp().value })
                    // Locking only happens when there is something to lock: the recording flag, a
                    // live Recording, or a flip in progress. Locking also clears any armed cancel
                    // and the slide offset.
                    if (shouldLock && (isRecording(recording) || getActiveRecording(activeRecording) != null || isFlipping(flipping))) {
                        setLocked(locked, true)
                        lockedRef.set(true)
                        setCancelArmed(cancelArmed, false)
                        cancelRef.set(false)
                        setSlideXDp(slideXDp, 0f)
                    }
                }
            }
            ACTION_UP, ACTION_CANCEL -> {
                // A CANCEL event or an armed cancel means stopping without sending. Both values
                // are read on the dispatching thread at release time, before the UI-thread block
                // is posted.
                val shouldSend = event.actionMasked == ACTION_UP && !cancelRef.get()
                val wasLocked = lockedRef.get()
                activity.runOnUiThread {
                    // Releases are ignored while a flip, a flip pending after finalize, or a
                    // resume after a flip is underway.
                    if (isFlipping(flipping) || isFlipAfterFinalize(flipAfterFinalize) || isResumeAfterFlip(resumeAfterFlip)) {
                        return@runOnUiThread
                    }
                    if (finishingGate.get()) {
                        return@runOnUiThread
                    }
                    // A locked recording keeps running after the finger lifts; only the slide
                    // visuals are reset.
                    if (wasLocked) {
                        setCancelArmed(cancelArmed, false)
                        setSlideXDp(slideXDp, 0f)
                        return@runOnUiThread
                    }
                    // stopAction is read when this block runs, so the callback most recently
                    // stored in the reference is used. From this path the second argument is
                    // always true.
                    stopAction.get().invoke(shouldSend, true)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }
}
