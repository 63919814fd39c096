/*
 * Packs everything requestWeatherGeo needs into a no-argument function object, so it can be handed
 * over as a plain () -> Unit callback. Each invoke passes the held context, permission launcher,
 * scope, API and state holders on unchanged. Results reach the caller only through those
 * MutableState values.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import kotlinx.coroutines.CoroutineScope

internal class WeatherLocationRequest(
    private val context: Context,
    private val locPerm: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val api: QchatApi,
    private val cardJson: MutableState<String?>,
    private val draftText: MutableState<String?>,
    private val city: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        requestWeatherGeo(
            context,
            locPerm,
            scope,
            loading,
            error,
            api,
            cardJson,
            draftText,
            city
        )
    }
}
