/*
 * Toggle action that inverts chat.id's selection using the checked value captured at creation.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ChatDto

private class FolderEditorToggleLambda(
    private val checked: Boolean,
    private val chat: ChatDto,
    private val selectedDelegate: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        // True removes the id and false adds it, so one call flips its membership.
        selectedDelegate.value =
            if (checked) selectedDelegate.value - chat.id else selectedDelegate.value + chat.id
    }
}
