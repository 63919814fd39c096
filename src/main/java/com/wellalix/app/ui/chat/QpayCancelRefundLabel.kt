/*
 * Renders the bold Russian label meaning "cancel and refund"; the RowScope receiver means callers
 * must place it inside a Row.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.QpayCancelRefundLabel() {
                    Text("Отменить и вернуть", fontWeight = FontWeight.Bold)
}
