/*
 * Turns a percent into a 0–1 fraction after clamping, so 150 gives 1.0.
 */
package com.wellalix.app.ui.components

private class UploadFraction(private val uploadPct: Int) : () -> Float {
    override fun invoke(): Float = uploadPct.coerceIn(0, 100) / 100f
}
