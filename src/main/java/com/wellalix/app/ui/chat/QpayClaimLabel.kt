/*
 * Renders the bold Russian label "receive to balance"; being a RowScope extension, it is only
 * callable within a Row's content.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.QpayClaimLabel() {
                    Text("Получить на баланс", fontWeight = FontWeight.Bold)
}
