/*
 * Supplies the cancel text as a RowScope lambda, the shape Material3 button content slots take.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ChatCancelLabel {

    val cancelButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(text = "Отмена") }
}
