/*
 * Reports the video action to the caller first, then invokes the dismiss callback.
 */
package com.wellalix.app.ui.components

internal class AttachVideoOnClick(
    private val onAction: (AttachAction) -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction(AttachAction.Video)
        onDismiss()
    }
}
