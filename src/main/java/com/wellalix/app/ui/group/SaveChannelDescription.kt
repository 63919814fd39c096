/*
 * Sends the channel description to the view model for chatId, reading the state when invoked so
 * the latest edited text is used.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class SaveChannelDescription(
    private val vm: GroupInfoViewModel,
    private val chatId: Long,
    private val channelDescriptionState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        vm.setChannelDescription(
            chatId,
            channelDescriptionState.value,
        )
    }
}
