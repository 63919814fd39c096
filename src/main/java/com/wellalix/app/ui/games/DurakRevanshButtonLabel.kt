/*
 * Shows "Реванш" (rematch), the same text as DurakRevanshLabel. The RowScope receiver restricts
 * where it can be called.
 */
package com.wellalix.app.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DurakRevanshButtonLabel() {
    Text("Реванш")
}
