/*
 * Turning the switch on calls vm.mute with chatId and null. Turning it off opens the mute sheet
 * instead.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class MuteToggleHandler(private val vm: GroupInfoViewModel, private val chatId: Long, private val showMuteSheet: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) { if (checked) vm.mute(chatId, null) else showMuteSheet.value = true }
}
