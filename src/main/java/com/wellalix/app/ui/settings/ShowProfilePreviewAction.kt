/*
 * Sets the shared flag that shows the profile preview; nothing here resets it.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

/** Opens the profile preview. */
internal class ShowProfilePreviewAction(
    private val showProfilePreview: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showProfilePreview.value = true
    }
}
