/*
 * Wraps a dismiss callback as a function object; calling it just forwards to onDismiss.
 */
package com.wellalix.app.ui.stars

private class StarsGiftSheetDismiss(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
