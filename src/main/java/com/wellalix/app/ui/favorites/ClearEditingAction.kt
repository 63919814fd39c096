/*
 * Callback that clears the shared editing state to null, so no favorite is marked as being edited.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.FavoriteDto

internal class ClearEditingAction(
    private val editing: MutableState<FavoriteDto?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = null
    }
}
