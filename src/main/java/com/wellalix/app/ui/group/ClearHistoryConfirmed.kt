/*
 * Confirm handler for the clear-history dialog: it hides the dialog first, then asks the view
 * model to clear this chat's history.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class ClearHistoryConfirmed(
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val showClearConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClearConfirm.value = false
        vm.clearHistory(chatId)
    }
}
