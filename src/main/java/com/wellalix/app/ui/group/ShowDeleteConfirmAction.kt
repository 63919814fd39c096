/*
 * A no-argument action that raises the delete-confirmation flag and never clears it.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

private class ShowDeleteConfirmAction(private val showDeleteConfirm: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() { showDeleteConfirm.value = true }
}
