/*
 * Callback that writes each new share-sheet query straight into the shared query state.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class ShareSheetQueryChanged(
    private val queryState: MutableState<String>
) : (String) -> Unit {

    override fun invoke(
        it: String
    ): Unit {
        queryState.value = it
    }
}
