/*
 * Reports the schedule action to the caller first, then invokes the dismiss callback.
 */
package com.wellalix.app.ui.components

internal class AttachScheduleOnClick(
    private val onAction: (AttachAction) -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction(AttachAction.Schedule)
        onDismiss()
    }
}
