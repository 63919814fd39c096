/*
 * Selects the File tab by writing it into the shared tab state.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

internal class AttachTabFileClick(
    private val tabState: MutableState<AttachTab>,
) : () -> Unit {
    override fun invoke() {
        tabState.value = AttachTab.File
    }
}
