/*
 * Reports the video note action to the caller first, then invokes the dismiss callback.
 */
package com.wellalix.app.ui.components

internal class AttachVideoNoteOnClick(
    private val onAction: (AttachAction) -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction(AttachAction.VideoNote)
        onDismiss()
    }
}
