package com.wellalix.app.ui.clips

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Slot takes no receiver; the text ends in one ellipsis character.
 */
internal val EntertainmentPanelsLambda19: @Composable (() -> Unit) = { Text("Поиск станции или волны…") }
