package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

/**
 * The avatar URL is fixed when this action is built; a changed avatar needs a new instance.
 */
private class OpenFullscreenAvatarAction(
    private val headerAvatarUrl: String,
    private val fullscreenAvatar: MutableState<String?>,
    private val fullscreenAvatarOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() =
        openAvatarFullscreen(headerAvatarUrl, fullscreenAvatar, fullscreenAvatarOpen)
}
