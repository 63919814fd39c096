/*
 * Copies each text change from the query field into the shared query state.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class PlaceToolSheetQueryAction(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
    }
}
