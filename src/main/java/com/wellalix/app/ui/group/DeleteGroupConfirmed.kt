/*
 * Confirm handler for group deletion: it hides the dialog, then passes chatId to the view model's
 * deleteGroup.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class DeleteGroupConfirmed(
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val onLeft: () -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
        // onLeft is handed on without being called here, so deleteGroup decides whether it runs.
        vm.deleteGroup(chatId, onLeft)
    }
}
