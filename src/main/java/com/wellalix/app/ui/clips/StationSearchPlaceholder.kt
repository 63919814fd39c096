/*
 * Placeholder text slot "Поиск станции или волны…" for a search field.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val stationSearchPlaceholder: @Composable (() -> Unit) = { Text("Поиск станции или волны…") }
