/*
 * Turns touches on the record control into recording actions, calling the current value of each
 * passed State callback at the moment it fires. Once recording is locked, no gesture is tracked.
 * In each gesture, a quick release toggles. A hold calls start and, if that returns true, follows
 * the finger until it lifts or crosses the cancel or lock distance. The drag is published through
 * slideOffsetPx and slideHint, which are cleared before tracking and again before the final
 * callback.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/** Жест записи голоса: удержание, свайп влево для отмены и свайп вверх для фиксации. */
internal suspend fun PointerInputScope.recordingGestures(recordingLocked: Boolean, density: Density, haptic: HapticFeedback, latestStart: State<() -> Boolean>, latestToggle: State<() -> Unit>, slideOffsetPx: MutableFloatState, slideHint: MutableState<Boolean>, latestLocked: State<(Boolean) -> Unit>, latestCancel: State<() -> Unit>, latestStop: State<() -> Unit>) {
        // Две фазы, как в нативных мессенджерах. До фиксации жест полностью
        // держит микрофон: поднятие пальца отпускает запись; свайп влево отменяет;
        // заметный свайп вверх даёт зафиксированную запись без удержания. После
        // фиксации микрофон переживает поднятие пальца.
        if (recordingLocked) return
        // Limits are in dp, so the needed drag has the same physical size on any screen: 64 dp up
        // locks and 72 dp left cancels.
        val lockDistPx = with(density) { 64.dp.toPx() }
        val cancelDistPx = with(density) { 72.dp.toPx() }
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // Короткое касание (отпускание раньше 160 мс) переключает режим,
            // долгое удержание начинает запись.
            val releasedEarly = withTimeoutOrNull(160L) { waitForUpOrCancellation() != null }
            // true means lifted within 160 ms, false means the pointer was cancelled in that time,
            // and null means time ran out with the finger still down, the only case that goes on
            // to record.
            if (releasedEarly == true) {
                latestToggle.value.invoke()
                return@awaitEachGesture
            }
            if (releasedEarly == false) return@awaitEachGesture
            // A false result from start ends the gesture with no haptics or tracking.
            if (!latestStart.value.invoke()) return@awaitEachGesture
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            slideOffsetPx.floatValue = 0f; slideHint.value = false
            var slideOffsetXValue = 0f
            var slideOffsetYValue = 0f
            var locked = false
            var cancelled = false
            while (!locked && !cancelled) {
                val event = awaitPointerEvent()
                // Only the first pointer is followed; if it leaves the event, the loop ends as a
                // plain release.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                val delta = change.position - change.previousPosition
                slideOffsetXValue = slideOffsetXValue + delta.x
                slideOffsetYValue = slideOffsetYValue + delta.y
                change.consume()
                // Only leftward drift is shown: a total x of -30 px shows -30, and +20 shows 0.
                slideOffsetPx.floatValue = slideOffsetXValue.coerceAtMost(0f)
                slideHint.value = slideOffsetXValue < 0f
                // Cancel is checked first, so one event past both limits cancels rather than
                // locks.
                if (slideOffsetXValue < -cancelDistPx) {
                    cancelled = true
                } else if (slideOffsetYValue < -lockDistPx) {
                    locked = true
                }
            }
            slideOffsetPx.floatValue = 0f; slideHint.value = false
            if (cancelled) {
                latestCancel.value.invoke()
            } else if (locked) {
                latestLocked.value.invoke(true)
            } else {
                latestStop.value.invoke()
            }
        }
}
