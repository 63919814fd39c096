/*
 * Renders a fixed Russian label that mentions @username, as button content inside a row scope.
 */
package com.wellalix.app.ui.group

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SaveButtonText() {
    Text("Сохранить @username")
}
