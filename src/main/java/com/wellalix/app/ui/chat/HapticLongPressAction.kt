package com.wellalix.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * Долгое нажатие по баблу → тактильная отдача + вызов актуального обработчика.
 * Читает лямбду только в момент вызова (как LatestTapAction).
 */
internal class HapticLongPressAction(
    private val haptic: HapticFeedback,
    private val latestLongPress: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Haptic feedback fires before the handler, even if the handler does nothing.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The State is read here, so a newer lambda runs without rebuilding this action.
        latestLongPress.value.invoke()
    }
}
