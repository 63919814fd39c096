/*
 * Callable click handler that opens the bulk-delete confirmation by setting the shared dialog flag
 * to true.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatScreenBulkDeleteAction(
    private val showBulkDeleteDialogDelegate: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showBulkDeleteDialogDelegate.value = true
    }
}
