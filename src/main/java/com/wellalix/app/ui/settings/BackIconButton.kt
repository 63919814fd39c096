/*
 * Top bar back button that runs the supplied onBack on tap; nothing else happens here, so
 * navigation depends entirely on that callback.
 */
package com.wellalix.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Back navigation button of the top bar. */
internal class BackIconButton(
    private val onBack: () -> Unit,
) {

    @Composable
    fun Content() {
        IconButton(onClick = onBack) {
            // The Russian content description is what screen readers announce for the icon.
            Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
        }
    }
}
