/*
 * Adds one to a shared integer state on every call, so a tick of 3 becomes 4 and readers see a
 * change.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableIntState

// Increments the caption reveal tick.
internal class CaptionRevealIncrement(
    private val captionRevealTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val tick = captionRevealTick.intValue
        captionRevealTick.intValue = tick + 1
    }
}
