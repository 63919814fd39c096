/*
 * Reports the stars gift action to the caller first, then invokes the dismiss callback.
 */
package com.wellalix.app.ui.components

internal class AttachStarsGiftOnClick(
    private val onAction: (AttachAction) -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAction(AttachAction.StarsGift)
        onDismiss()
    }
}
