/*
 * Shows the text "Бито". The RowScope receiver means it can only be called inside Row content,
 * such as a button's.
 */
package com.wellalix.app.ui.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.DurakBitoLabel() {
    Text("Бито")
}
