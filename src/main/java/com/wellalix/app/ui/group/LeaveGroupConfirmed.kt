/*
 * Confirm handler for leaving: it hides the dialog, then calls the view model's leave with chatId
 * and passes onLeft on uncalled.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class LeaveGroupConfirmed(
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val onLeft: () -> Unit,
    private val showLeaveConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLeaveConfirm.value = false
        vm.leave(chatId, onLeft)
    }
}
