/*
 * Closes the bulk delete dialog by clearing its shared flag, leaving the selection and select mode
 * untouched.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.runtime.MutableState

internal class DismissBulkDeleteDialogAction(
    private val showBulkDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBulkDeleteDialog.value = false
    }
}
