/*
 * Divides by 100, but 3 or below gives 0.08; for example, 2 gives 0.08 and 40 gives 0.4.
 */
package com.wellalix.app.ui.clips

internal class PrepareMinProgressFraction(
    private val pct: Int,
) : () -> Float {

    override fun invoke(): Float = if (pct <= 3) 0.08f else pct / 100f
}
