/*
 * Turns a percentage into a fraction when called, so 50 gives 0.5f.
 */
package com.wellalix.app.ui.stories

internal class PercentFraction(
    private val pct: Int,
) : () -> Float {
    override fun invoke() = pct / 100f
}
