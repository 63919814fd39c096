/*
 * Passes each call to GroupInfoViewModel.togglePin for the chat id captured at construction.
 */
package com.wellalix.app.ui.group

internal class PinToggle(private val vm: GroupInfoViewModel, private val chatId: Long) : () -> Unit {
    override fun invoke() { vm.togglePin(chatId) }
}
