/*
 * Composable lambda with no receiver that draws the Material default Search icon. Its
 * contentDescription is null, so accessibility services treat the icon as decorative.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val userSearchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, contentDescription = null) }
