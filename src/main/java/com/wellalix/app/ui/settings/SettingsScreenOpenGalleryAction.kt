/*
 * Function object that passes the id and display name of the current user to the gallery callback,
 * and does nothing while the state holds null.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.State
import com.wellalix.app.data.model.UserDto

internal class SettingsScreenOpenGalleryAction(
    private val onOpenGallery: (Long, String) -> Unit,
    private val userState: State<UserDto?>
) : () -> Unit {
    override fun invoke() {
        val currentUser: UserDto? = userState.value
        if (currentUser != null) {
            // A null display name falls back to a fixed label.
            val displayName = userState.value?.displayName ?: "Я"
            onOpenGallery(currentUser.id, displayName)
        }
    }
}
