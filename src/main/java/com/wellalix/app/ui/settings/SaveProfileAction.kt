/*
 * A click handler that checks the profile form held in shared MutableStates and submits it through
 * AuthViewModel.updateProfile. It raises saving until the callback clears it, then sets either
 * saved or error.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.wellalix.app.ui.auth.AuthViewModel

internal class SaveProfileAction(
    private val displayName: MutableState<String>,
    private val username: MutableState<String>,
    private val bio: MutableState<String>,
    private val statusText: MutableState<String>,
    private val statusEmojiUrl: MutableState<String?>,
    val phone: MutableState<String>,
    private val avatarUrl: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val authViewModel: AuthViewModel,
    private val saved: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A blank name stops here before saving is raised, so no request starts.
        if (displayName.value.isBlank()) { error.value = "Введите имя"; return }
        saving.value = true
        // Text fields are trimmed, a null emoji is sent as an empty string, and a null failure
        // message becomes an empty error.
        authViewModel.updateProfile(displayName.value.trim(), username.value.trim(), bio.value.trim(), statusText.value.trim(), phone.value.trim(), avatarUrl.value, statusEmojiUrl.value ?: "", onResult = { success, message ->
            saving.value = false
            if (success) saved.value = true else error.value = message ?: ""
        })
    }
}
