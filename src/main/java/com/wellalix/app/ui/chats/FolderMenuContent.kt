/*
 * Draws the body of a per-folder menu: the folder name as a header, a faint divider, then three
 * action rows. Each row's click first sets folderMenu to null, then writes one piece of shared
 * state: the editor target, the rename id and text, or the folder awaiting delete confirmation.
 * Every state holder is passed in as a MutableState, so this class owns none of them and only
 * writes to them. Other parts of the screen react to those writes.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.data.model.ChatFolderDto
import com.wellalix.app.ui.i18n.L10n

/** Folder context menu content at call site: Edit / Rename / Delete. */
internal class FolderMenuContent(
    private val folder: ChatFolderDto,
    private val l10n: L10n,
    private val folderMenu: MutableState<ChatFolderDto?>,
    private val folderEditor: MutableState<FolderEditorTarget?>,
    private val renameFolderId: MutableState<Long?>,
    private val renameFolderText: MutableState<String>,
    private val deleteFolderConfirm: MutableState<ChatFolderDto?>,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(vertical = 8.dp)) {
            // One line with an ellipsis, so a long folder name cannot wrap and push the action
            // rows down.
            Text(
                text = folder.name,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
            // Editing sets an Edit target holding only the folder id, not the name or the DTO.
            FolderMenuRow(Icons.Default.Edit, l10n.editFolderChats, {
                folderMenu.value = null
                folderEditor.value = FolderEditorTarget.Edit(folder.id)
            })
            FolderMenuRow(Icons.Default.CreateNewFolder, l10n.renameFolder, {
                folderMenu.value = null
                // The id and the current name are set together, so the rename input starts from
                // the existing name rather than empty.
                renameFolderId.value = folder.id
                renameFolderText.value = folder.name
            })
            FolderMenuRow(Icons.Default.Delete, l10n.deleteFolder, {
                folderMenu.value = null
                // The whole DTO is stored here, unlike the id-only Edit and Rename rows;
                // destructive = true is passed for this row only.
                deleteFolderConfirm.value = folder
            }, destructive = true)
        }
    }
}
