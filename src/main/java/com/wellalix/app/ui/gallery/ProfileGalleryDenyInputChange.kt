/*
 * Text-field change callback that stores each new value in the shared denyUsername state, which
 * ProfileGalleryDenyAction reads.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.runtime.MutableState

private class ProfileGalleryDenyInputChange(
    private val denyUsername: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        denyUsername.value = v
    }
}
