/*
 * Slider change handler that marks seeking and stores the dragged value as the position in
 * seconds, without moving the player.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class SeekChange(
    private val seeking: MutableState<Boolean>,
    private val positionSec: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        seeking.value = true
        positionSec.floatValue = value
    }
}
