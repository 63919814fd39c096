package com.wellalix.app.ui.chat

// Turns a percentage into a 0..1 fraction.
internal class ProgressFractionProvider(
    private val pct: Int,
) : () -> Float {
    /**
     * This uses float division, so 45 gives 0.45. There is no clamping, so 150 gives 1.5.
     */
    override fun invoke(): Float = pct / 100f
}
