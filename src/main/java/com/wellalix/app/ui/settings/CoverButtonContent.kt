/*
 * Supplies the row content for the cover upload button, switching on the shared coverUploading
 * flag that the cover actions set and reset.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun coverButtonContent(
    coverUploading: MutableState<Boolean>
): @Composable RowScope.() -> Unit = {
    if (coverUploading.value) {
        // While an upload or clear is running, a small spinner replaces the label; reading the
        // state here recomposes the button when the flag flips.
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text("Загрузить")
    }
}
