/*
 * Adds a Uri to the state-held set, or removes it if present.
 */
package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.runtime.MutableState

private class ToggleSelectedUri(
    private val selected: MutableState<Set<Uri>>
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        // Example: {a} with a gives {}, with b gives {a, b}; a new set replaces the old one.
        selected.value = if (selected.value.contains(uri)) selected.value - uri else selected.value + uri
    }
}
