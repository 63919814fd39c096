/*
 * Renders the Russian caption marking a gift signature as optional.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun GiftNoteOptionalLabel() {
                Text("Подпись (необязательно)")
}
