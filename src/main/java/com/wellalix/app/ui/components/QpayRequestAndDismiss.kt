/*
 * Reports AttachAction.QpayRequest to onAction first, then calls onDismiss, as one no-argument
 * click callback.
 */
package com.wellalix.app.ui.components

internal class QpayRequestAndDismiss(
    private val onAction: (AttachAction) -> Unit,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onAction(AttachAction.QpayRequest)
        onDismiss()
    }
}
