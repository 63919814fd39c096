/*
 * Renders the inside of a row-based button as either a small progress spinner or a check icon with
 * a bold label, depending on a shared boolean state; Content is an extension on RowScope, so it
 * must be called from inside a Row.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.theme.brandAccent

private class AvatarCropButtonContent(
    private val exportingState: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // Reading the state inside the composable subscribes it, so flipping the flag elsewhere
        // recomposes this content and swaps the spinner and the label.
        val exporting = exportingState.value
        // Show a spinner while the crop is being exported
        if (exporting) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = brandAccent,
                strokeWidth = 2.dp,
            )
        } else {
            // The icon has no content description, so screen readers rely on the text that follows
            // it.
            Icon(Icons.Default.Check, contentDescription = null, tint = brandAccent)
            Spacer(Modifier.width(6.dp))
            Text(
                "Готово",
                color = brandAccent,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
