/*
 * Callback taking a close flag and a message: it shows the message in a snackbar and, if the flag
 * is true, clears the folder editor target.
 */
package com.wellalix.app.ui.chats

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FolderEditorSnackbar(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val folderEditor: MutableState<FolderEditorTarget?>,
) : (Boolean, String) -> Unit {
    override fun invoke(closeEditor: Boolean, msg: String) {
        // showSnackbar suspends until the snackbar is dismissed, so launching it keeps the editor
        // state change below from waiting on it.
        scope.launch { snackbarHostState.showSnackbar(msg) }
        if (closeEditor) folderEditor.value = null
    }
}
