package com.wellalix.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Back navigation is shown only when a back handler is supplied
@Composable
internal fun SettingsScreenBackButton(onBack: (() -> Unit)?) {
    // A null handler renders nothing, not a disabled button, so no space is reserved.
    if (onBack != null) {
        IconButton(onClick = onBack) {
            Icon(Icons.Default.ArrowBack, contentDescription = null)
        }
    }
}
