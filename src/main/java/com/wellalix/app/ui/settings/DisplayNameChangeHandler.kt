/*
 * Edit callback for a display-name field: it stores the new text, clears the error message and
 * resets the saved flag, so any edit counts as unsaved.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

private class DisplayNameChangeHandler(
    private val displayName: MutableState<String>,
    private val error: MutableState<String>,
    private val saved: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(name: String) {
        displayName.value = name
        error.value = ""
        saved.value = false
    }
}
