/*
 * Shows a 48 dp check-circle icon tinted with the brand accent colour.
 */
package com.wellalix.app.ui.stories

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellalix.app.ui.theme.brandAccent

@Composable
internal fun CheckCircleIcon() {
    // With a null content description screen readers skip the icon, so nearby text must carry its
    // meaning.
    Icon(
        Icons.Filled.CheckCircle,
        contentDescription = null,
        modifier = Modifier.size(48.dp),
        tint = brandAccent
    )
}
