/*
 * Flips one Uri's membership in a set held in Compose state.
 */
package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.runtime.MutableState

private class FlipUriSelection(
    private val selected: MutableState<Set<Uri>>
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        // Example: {a} with a gives {}, with b gives {a, b}; a new set is assigned rather than
        // mutated.
        selected.value = if (selected.value.contains(uri)) selected.value - uri else selected.value + uri
    }
}
