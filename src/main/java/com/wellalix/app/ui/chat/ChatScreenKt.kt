package com.wellalix.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Press-and-hold gesture: hold-to-record / tap-to-toggle / slide-to-cancel /
 * slide-up-to-lock, handled as one continuous pointer sequence.
 *
 *  - Down: wait up to [armMs] for the pointer to be released.
 *      * Released before [armMs] -> it was a tap -> [latestToggle].
 *      * Still held after [armMs] -> arm: [latestStart] once.
 *  - While held: slide-left past [cancelThresholdPx] -> cancel hint + follow
 *    (discard on release), slide-up past [lockThresholdPx] -> lock.
 *  - On release (or failure): cancel if cancelling, otherwise stop unless
 *    locked; the slide hint and offset are always reset.
 */
internal suspend fun AwaitPointerEventScope.awaitMessageInputGesture(
    armMs: Long,
    haptic: HapticFeedback,
    cancelThresholdPx: Float,
    lockThresholdPx: Float,
    slideOffsetPx: MutableFloatState,
    slideHint: MutableState<Boolean>,
    latestToggle: State<() -> Unit>,
    latestStart: State<() -> Boolean>,
    latestStop: State<() -> Unit>,
    latestCancel: State<() -> Unit>,
    latestLocked: State<(Boolean) -> Unit>,
) {
    var started = false
    var cancelling = false
    var locked = false
    try {
        // Also accepts a down that another handler already consumed.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        val downTime = System.currentTimeMillis()
        val startX = down.position.x
        val startY = down.position.y

        // --- arm: is this a quick tap, or a press-and-hold? -------------
        loop@ while (true) {
            // The window is measured from the down, not per wait: with armMs 300 and a move at 120
            // ms, the next wait is 180 ms.
            val remaining = armMs - (System.currentTimeMillis() - downTime)
            val ev = if (remaining <= 0L) null
                     else withTimeoutOrNull(remaining) { awaitPointerEvent() }
            if (ev == null) {               // held past the arm window
                // Only an accepted start counts; if it returns false, nothing is stopped or
                // cancelled later.
                started = latestStart.value()
                if (started) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                break@loop
            }
            ev.changes.forEach { it.consume() }
            if (ev.changes.none { it.pressed }) { // short press -> TAP
                latestToggle.value()
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                return
            }
            // still pressed — keep arming
        }
        if (!started) return  // start refused -> nothing to finish

        // --- hold/drag: slide-left cancel, slide-up lock ----------------
        while (true) {
            val ev = awaitPointerEvent()
            val ch = ev.changes.firstOrNull() ?: break
            val dx = ch.position.x - startX
            val dy = ch.position.y - startY
            // follow the finger left
            slideOffsetPx.floatValue = dx.coerceAtMost(0f)

            // slide-UP -> lock
            if (!locked && dy <= -lockThresholdPx) {
                locked = true
                // Locking overrides a pending cancel, and the cancel check below is skipped from
                // then on, so release neither discards nor stops.
                cancelling = false
                slideHint.value = false
                latestLocked.value(true)
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }

            if (!locked) {
                // slide-left -> cancel (discard)
                cancelling = dx <= -cancelThresholdPx
                slideHint.value = cancelling
            }

            ch.consume()
            // Checked after the position is applied, so the last movement still counts.
            if (ev.changes.none { it.pressed }) break   // released
        }
    } finally {
        // Runs on release, on an empty event and on coroutine cancellation alike, so a started
        // recording always gets cancel or stop unless it was locked; a locked one is left running.
        if (started) {
            if (cancelling) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                latestCancel.value()
            } else if (!locked) {
                // released without locking -> stop
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                latestStop.value()
            }
        }
        // Reset on every exit, including a tap or a refused start.
        slideHint.value = false
        slideOffsetPx.floatValue = 0f
    }
}
