/*
 * Speed menu handler that only forwards to onCycleSpeed and leaves the more sheet untouched.
 */
package com.wellalix.app.ui.clips

internal class SpeedMenuClick(
    private val onCycleSpeed: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCycleSpeed()
    }
}
