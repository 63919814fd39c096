/*
 * Binds one mode option to its callback as a no-argument function.
 */
package com.wellalix.app.ui.chat

private class QubiModeSelect(
    private val onSelect: (QubiModeOption) -> Unit,
    private val m: QubiModeOption,
) : () -> Unit {
    override fun invoke() {
        onSelect(m)
    }
}
