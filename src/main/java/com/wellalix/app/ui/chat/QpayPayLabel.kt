/*
 * Renders the bold Russian label "pay"; the RowScope receiver restricts it to a Row's content
 * lambda, as with the other bold Qpay labels.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.QpayPayLabel() {
                    Text("Оплатить", fontWeight = FontWeight.Bold)
}
