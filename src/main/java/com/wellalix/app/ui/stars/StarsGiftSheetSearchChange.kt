/*
 * Handles edits to the peer search field. It stores the typed text, clears any selected peer, and
 * then starts a search through runSearch, passing the shared job, API and peer-list state.
 */
package com.wellalix.app.ui.stars

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class StarsGiftSheetSearchChange(
    private val lockPeer: Boolean,
    private val queryState: MutableState<String>,
    private val selectedState: MutableState<StarsGiftPeer?>,
    private val scope: CoroutineScope,
    private val searchJobState: MutableState<Job?>,
    private val api: QchatApi,
    private val peersState: MutableState<List<StarsGiftPeer>>,
) : (String) -> Unit {
    override fun invoke(query: String) {
        // With lockPeer set, edits are ignored entirely, so neither the query nor the selection
        // changes.
        if (lockPeer) {
            return
        }
        queryState.value = query
        // Clearing the selection stops a previously picked peer from staying selected once its
        // label text has been edited.
        selectedState.value = null
        runSearch(scope, searchJobState, api, peersState, query)
    }
}
