/*
 * Toggles one URI in the selected set, removing it if present and adding it otherwise; each call
 * assigns a new set.
 */
package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class AttachToggleSelection(
    private val selectedState: MutableState<Set<Uri>>,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        selectedState.value = if (selectedState.value.contains(uri)) {
            selectedState.value - uri
        } else {
            selectedState.value + uri
        }
    }
}
