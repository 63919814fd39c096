/*
 * Renders the Russian caption "comment" in the same opaque ARGB color as QpayAmountCaption.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun QpayNoteCaption() {
                    Text("Комментарий", color = Color(0xFF94A3B8))
}
