/*
 * Composable row content with two buttons that act on the current selection. The copy button
 * passes the scope, context, item list, selection states and snackbar to copySelected. The delete
 * button only sets showBulkDeleteDialog to true, so whatever observes that flag carries out the
 * deletion. Both buttons are enabled only while at least one id is selected. Reading
 * selectedIds.value here makes them recompose as the selection changes.
 */
package com.wellalix.app.ui.favorites

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.model.FavoriteDto
import kotlinx.coroutines.CoroutineScope

internal class SelectionRowActions(
    private val scope: CoroutineScope,
    private val context: Context,
    private val items: State<List<FavoriteDto>>,
    private val selectedIds: MutableState<Set<Long>>,
    private val snackbar: SnackbarHostState,
    private val selectMode: MutableState<Boolean>,
    private val selectArmUntilMs: MutableLongState,
    private val showBulkDeleteDialog: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Every state is passed as a holder rather than a value, so copySelected sees the items
        // and selection as they are when tapped.
        IconButton(
            onClick = {
                copySelected(
                    scope = scope,
                    context = context,
                    items = items,
                    selectedIds = selectedIds,
                    snackbar = snackbar,
                    selectMode = selectMode,
                    selectArmUntilMs = selectArmUntilMs,
                )
            },
            enabled = selectedIds.value.isNotEmpty(),
            content = FavoritesScreenIcons.copyIcon,
        )
        // No deletion happens in this click; it only raises the flag that the bulk delete dialog
        // reads.
        IconButton(
            onClick = { showBulkDeleteDialog.value = true },
            enabled = selectedIds.value.isNotEmpty(),
            content = FavoritesScreenIcons.deleteIcon,
        )
    }
}
