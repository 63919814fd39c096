package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** Label of the close button in the Stars gift card details. */
internal fun starsGiftMessageCloseLabel(gold: Color): @Composable RowScope.() -> Unit = {
    Text("Закрыть", color = gold, fontWeight = FontWeight.Bold)
}
