/*
 * Renders the Russian status "awaiting claim" as plain text, callable only inside a Row scope.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.QpayAwaitingClaimLabel() {
                    Text("Ожидает получения")
}
