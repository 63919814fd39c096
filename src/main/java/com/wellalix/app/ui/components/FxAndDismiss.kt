/*
 * Reports AttachAction.Fx to onAction first, then calls onDismiss, as one no-argument callback.
 */
package com.wellalix.app.ui.components

internal class FxAndDismiss(
    private val onAction: (AttachAction) -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onAction(AttachAction.Fx)
        onDismiss()
    }
}
