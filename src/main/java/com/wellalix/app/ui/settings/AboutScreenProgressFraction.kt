/*
 * Converts an integer percent into a fraction; for example, 45 gives 0.45, and values outside
 * 0–100 pass through unclamped.
 */
package com.wellalix.app.ui.settings

internal class ProgressFraction(
    private val progress: Int,
) : () -> Float {
    override fun invoke(): Float = progress / 100f
}
