/*
 * Wires horizontal swipe detection for the tour from two handlers that share one state. Every
 * movement delta goes to OnboardTourDragDelta, which adds it to dragAcc. When the drag ends,
 * OnboardTourDragEnd reads the total, moves forward, moves back or does nothing, and then clears
 * it.
 */
package com.wellalix.app.ui.onboard

import android.content.Context
import android.view.View
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Горизонтальные swipe-жесты: влево = Далее, вправо = Назад.
 * Срабатывают при отпускании пальца, если накопленное смещение больше 64 px.
 */
internal suspend fun PointerInputScope.detectOnboardDrag(
    dragAcc: MutableFloatState,
    view: View,
    showFinale: MutableState<Boolean>,
    context: Context,
    onDismiss: () -> Unit,
    step: MutableIntState,
) {
    // Both handlers must get the same dragAcc instance, or the end handler would never see the
    // distance the delta handler collected.
    detectHorizontalDragGestures(
        onDragEnd = OnboardTourDragEnd(
            dragAcc = dragAcc,
            view = view,
            showFinale = showFinale,
            context = context,
            onDismiss = onDismiss,
            step = step,
        ),
        onHorizontalDrag = OnboardTourDragDelta(dragAcc = dragAcc),
    )
}
