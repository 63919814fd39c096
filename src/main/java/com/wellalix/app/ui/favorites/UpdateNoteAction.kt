/*
 * Save callback that sends the edited note text for one favorite to the view model and shows the
 * result message as a snackbar.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.FavoriteDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateNoteAction(
    private val viewModel: FavoritesViewModel,
    private val item: FavoriteDto,
    private val editText: MutableState<String>,
    private val scope: CoroutineScope,
    private val editing: MutableState<FavoriteDto?>,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // editText.value is read when the callback runs. Editing is cleared only when saved is
        // true, so after a failed save the editing state stays set, and the message is shown
        // either way.
        viewModel.updateNote(item.id, editText.value) { saved, msg ->
            if (saved) editing.value = null
            scope.launch { snackbar.showSnackbar(msg) }
        }
    }
}
