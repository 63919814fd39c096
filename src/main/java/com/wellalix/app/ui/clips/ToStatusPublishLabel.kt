/*
 * Renders "Опубликовать" ("Publish") in semi-bold, taking its color from the surrounding content
 * color.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ToStatusPublishLabel {

    // Content of a Button
    @Composable
    fun RowScope.invoke() {
        Text("Опубликовать", fontWeight = FontWeight.SemiBold)
    }
}
