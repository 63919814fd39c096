/*
 * Adapts a parameterless click to a place lookup, passing its scope and the shared sheet state to
 * placeToolSheetLookup each time it is invoked.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import kotlinx.coroutines.CoroutineScope

internal class PlaceToolSheetLookupAction(
    private val scope: CoroutineScope,
    private val query: MutableState<String>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val api: QchatApi,
    private val embedUrl: MutableState<String>,
    private val label: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        placeToolSheetLookup(scope, query, error, loading, api, embedUrl, label)
    }
}
