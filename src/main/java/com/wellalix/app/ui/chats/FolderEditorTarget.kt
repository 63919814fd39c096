/*
 * Folder editor mode: Create for a new folder, or Edit carrying an existing folderId; a `when`
 * over it needs no else branch.
 */
package com.wellalix.app.ui.chats

internal sealed class FolderEditorTarget {
    data object Create : FolderEditorTarget()

    data class Edit(val folderId: Long) : FolderEditorTarget()
}
