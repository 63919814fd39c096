/*
 * No-argument callback that clears the folder-menu state, the same step each FolderMenuContent row
 * takes first.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ChatFolderDto

private class CloseFolderMenu(
    private val folderMenu: MutableState<ChatFolderDto?>,
) : () -> Unit {
    override fun invoke() {
        folderMenu.value = null
    }
}
