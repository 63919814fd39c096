/*
 * Switch callback that adds chat.id to the selection when true and removes it when false.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ChatDto

private class FolderEditorSwitchLambda(
    private val chat: ChatDto,
    private val selectedDelegate: MutableState<Set<Long>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Set plus and minus return a new set, so adding a present id or removing an absent one
        // changes nothing.
        selectedDelegate.value =
            if (checked) selectedDelegate.value + chat.id else selectedDelegate.value - chat.id
    }
}
