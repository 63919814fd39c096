/*
 * Follows the first pressed pointer and turns a mostly horizontal leftward drag into a
 * swipe-to-reply. The clamped drag distance goes into swipeOffset, with one haptic tick when it
 * first reaches threshold. Whenever the loop ends, the offset resets to 0, and the reply callback
 * runs if the threshold was reached.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.trackSwipeReply(
    maxSwipe: Float,
    threshold: Float,
    haptic: HapticFeedback,
    latestSwipeReply: State<(() -> Unit)?>,
    swipeOffset: MutableFloatState
) {
    // requireUnconsumed = false lets tracking start even if another handler already consumed the
    // press.
    val down = awaitFirstDown(requireUnconsumed = false)
    val startPos = down.position
    var tracking = false
    var hapticDone = false
    try {
        while (true) {
            val ev = awaitPointerEvent(PointerEventPass.Initial)
            val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
            val pos = ch.position
            val dx = pos.x - startPos.x
            val dy = pos.y - startPos.y
            if (!tracking) {
                // Inside touch slop nothing is decided yet; a release here ends the gesture
                // without a swipe.
                if (abs(dx) < viewConfiguration.touchSlop && abs(dy) < viewConfiguration.touchSlop) {
                    if (!ch.pressed) break
                    continue
                }
                // Only a mostly horizontal swipe to the left starts tracking.
                if (dx < 0 && abs(dx) > abs(dy)) {
                    tracking = true
                } else {
                    break
                }
            }
            ch.consume()
            // Example: with maxSwipe 120, dx -150 gives -120, and dragging back right of the start
            // gives 0.
            swipeOffset.floatValue = dx.coerceIn(-maxSwipe, 0f)
            if (-swipeOffset.floatValue >= threshold && !hapticDone) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                hapticDone = true
            }
            if (!ch.pressed) break
        }
    } finally {
        // Also runs on cancellation, so the offset always resets; the callback is read from State
        // only now, so the newest lambda runs.
        val fired = tracking && -swipeOffset.floatValue >= threshold
        swipeOffset.floatValue = 0f
        if (fired) latestSwipeReply.value?.invoke()
    }
}
