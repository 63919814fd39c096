/*
 * Reports AttachAction.Weather to onAction first, then calls onDismiss, as one no-argument
 * callback.
 */
package com.wellalix.app.ui.components

internal class WeatherAndDismiss(
    private val onAction: (AttachAction) -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onAction(AttachAction.Weather)
        onDismiss()
    }
}
