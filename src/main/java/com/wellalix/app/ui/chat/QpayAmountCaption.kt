/*
 * Renders the Russian caption "Сумма" (amount) in a fixed ARGB color.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun QpayAmountCaption() {
                        // The leading FF byte makes the color fully opaque; QpayNoteCaption uses
                        // the same value.
                        Text("Сумма", color = Color(0xFF94A3B8))
}
