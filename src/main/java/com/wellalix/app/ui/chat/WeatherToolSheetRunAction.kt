/*
 * Adapts a parameterless click to a weather lookup, passing the city, error, loading, cardJson and
 * draftText state to weatherToolSheetRunCity on every invocation.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import kotlinx.coroutines.CoroutineScope

internal class WeatherToolSheetRunAction(
    private val scope: CoroutineScope,
    private val city: MutableState<String>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val api: QchatApi,
    private val cardJson: MutableState<String?>,
    private val draftText: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        weatherToolSheetRunCity(scope, city, error, loading, api, cardJson, draftText)
    }
}
