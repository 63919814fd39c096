/*
 * Draws the refresh icon in the brand accent color, with the Russian content description
 * "Обновить" ("Refresh") that accessibility services announce.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.wellalix.app.ui.theme.brandAccent

internal object InviteGateRefreshIcon {

    @Composable
    fun invoke() {
        Icon(Icons.Filled.Refresh, "Обновить", tint = brandAccent)
    }
}
