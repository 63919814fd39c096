/*
 * Divides a whole percentage by 100, so 45 gives 0.45.
 */
package com.wellalix.app.ui.clips

internal class ClipStatusProgressFraction(
    private val pct: Int,
) : () -> Float {

    override fun invoke(): Float = pct / 100f
}
