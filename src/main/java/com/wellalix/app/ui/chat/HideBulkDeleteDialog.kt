/*
 * Hides the bulk-delete dialog without sending any delete request.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

/** Закрывает диалог массового удаления. */
@Suppress("FunctionName")
internal class HideBulkDeleteDialog(
    private val showBulkDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBulkDeleteDialog.value = false
    }
}
