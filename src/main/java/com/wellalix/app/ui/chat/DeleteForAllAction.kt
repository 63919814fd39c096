/*
 * Closes the bulk-delete dialog, then asks the view model to delete the captured ids, passing true
 * where DeleteForMeAction passes false.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.ui.favorites.exitSelectMode
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Удаление выбранных сообщений у всех. */
@Suppress("FunctionName")
internal class DeleteForAllAction(
    private val viewModel: ChatViewModel,
    private val ids: List<Long>,
    private val showBulkDeleteDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val selectArmUntilMs: MutableLongState
) : () -> Unit {
    override fun invoke() {
        showBulkDeleteDialog.value = false
        // The callback ignores its first argument, so the snackbar and the exit from select mode
        // happen whatever that argument is.
        viewModel.deleteMessages(ids, true, { _, m ->
            scope.launch { snackbarHostState.showSnackbar(m) }
            exitSelectMode(selectMode, selectedIds, selectArmUntilMs)
        })
    }
}
