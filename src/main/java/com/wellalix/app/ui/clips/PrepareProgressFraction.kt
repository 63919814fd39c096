/*
 * Divides a whole percentage by 100, so 75 gives 0.75.
 */
package com.wellalix.app.ui.clips

internal class PrepareProgressFraction(
    private val pct: Int,
) : () -> Float {

    override fun invoke(): Float = pct / 100f
}
