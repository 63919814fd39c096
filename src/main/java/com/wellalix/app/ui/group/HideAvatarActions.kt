/*
 * A no-argument callback that hides the avatar actions by writing false into the shared state.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

private class HideAvatarActions(
    private val showAvatarActions: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAvatarActions.value = false
    }
}
