/*
 * Renders the Russian word for "close" in extra-bold weight; the RowScope receiver limits calls to
 * a Row's content lambda.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.GiftCloseLabel() {
                Text("Закрыть", fontWeight = FontWeight.ExtraBold)
}
