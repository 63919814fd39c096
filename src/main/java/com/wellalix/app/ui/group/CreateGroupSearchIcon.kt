/*
 * Draws the default Material search icon; the null description marks it as decorative for
 * accessibility services.
 */
package com.wellalix.app.ui.group

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CreateGroupSearchIcon() {
    Icon(Icons.Default.Search, null)
}
