/*
 * Cancels the delete confirmation by hiding its dialog; the view model is not called.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class DeleteDismiss(
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
