package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

/** Shows [url] in the fullscreen avatar viewer, as the header's avatar tap does. */
internal fun openAvatarFullscreen(url: String?, fullscreenAvatar: MutableState<String?>, fullscreenAvatarOpen: MutableState<Boolean>) {
    fullscreenAvatar.value = url
    fullscreenAvatarOpen.value = true
}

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
