/*
 * Hides the avatar actions, then starts the image picker through the given launcher.
 */
package com.wellalix.app.ui.group

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickAvatarAction(
    private val pickGroupAvatar: ManagedActivityResultLauncher<String, Uri?>,
    private val showAvatarActions: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAvatarActions.value = false
        pickGroupAvatar.launch("image/*")
    }
}
