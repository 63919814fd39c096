/*
 * Renders the button text from draftText: one label while a draft exists and another while it is
 * null, and recomposes when that state changes.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WeatherToolSheetButtonLabel(
    private val draftText: MutableState<String?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(scope: RowScope) {
        Text(if (draftText.value != null) "В черновик" else "Закрыть")
    }
}
