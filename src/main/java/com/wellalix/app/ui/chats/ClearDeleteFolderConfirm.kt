/*
 * No-argument callback that clears the pending delete-confirmation folder; the Delete row in
 * FolderMenuContent is what sets it.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ChatFolderDto

internal class ClearDeleteFolderConfirm(
    private val deleteFolderConfirm: MutableState<ChatFolderDto?>,
) : () -> Unit {
    override fun invoke() {
        deleteFolderConfirm.value = null
    }
}
