/*
 * Renders the bold Russian status "cancelled · refunded", with a middle dot separating the two
 * states, for use only inside a Row.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.QpayCancelledStatusLabel() {
                    Text("Отменён · возвращено", fontWeight = FontWeight.Bold)
}
