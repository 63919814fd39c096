/*
 * A no-argument callback that first hides the avatar actions and then hands off to
 * openAvatarFullscreen.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

private class HideAvatarActionsAndOpenFullscreen(
    private val showAvatarActions: MutableState<Boolean>,
    private val headerAvatarUrl: String?,
    private val fullscreenAvatar: MutableState<String?>,
    private val fullscreenAvatarOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAvatarActions.value = false
        // The header avatar URL may be null, and it is passed on unchanged together with both
        // fullscreen states.
        openAvatarFullscreen(headerAvatarUrl, fullscreenAvatar, fullscreenAvatarOpen)
    }
}
