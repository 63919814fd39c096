/*
 * Confirms the bulk delete: closes the dialog, asks the view model to delete the selected ids,
 * then leaves select mode and shows the returned message.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmBulkDeleteAction(
    private val viewModel: FavoritesViewModel,
    private val selectedIds: MutableState<Set<Long>>,
    private val showBulkDeleteDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val selectMode: MutableState<Boolean>,
    private val selectArmUntilMs: MutableLongState,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Copies the selection first, so later changes to the set cannot alter the ids sent.
        val ids = selectedIds.value.toList()
        showBulkDeleteDialog.value = false
        viewModel.deleteMany(ids) { _, msg ->
            exitSelectMode(selectMode, selectedIds, selectArmUntilMs)
            // showSnackbar suspends, so it is launched in scope, not called from the callback.
            scope.launch { snackbar.showSnackbar(msg) }
        }
    }
}
