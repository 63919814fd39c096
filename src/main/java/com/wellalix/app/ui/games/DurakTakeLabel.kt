/*
 * Shows the text "Взять" (take). The RowScope receiver allows calls only inside Row content.
 */
package com.wellalix.app.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DurakTakeLabel() {
    Text("Взять")
}
