/*
 * Handles a request for related clips. It first pulses the player chrome, then asks onNeedRelated
 * to load clips related to cur, passing a setter that stores the reported id in
 * pendingRelatedScrollId.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ClipItemDto

internal class RelatedLoadAction(
    private val relatedLoading: Boolean,
    private val onNeedRelated: (ClipItemDto, (String) -> Unit) -> Unit,
    private val cur: ClipItemDto,
    private val chromeVisible: MutableState<Boolean>,
    private val chromeBump: MutableIntState,
    private val pendingRelatedScrollId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pulseChrome(chromeVisible, chromeBump)
        // relatedLoading is fixed at construction, so the skip depends on the loading state at the
        // moment this action was created. The chrome pulse above still runs.
        if (relatedLoading) return
        onNeedRelated(cur, PendingRelatedScrollIdSetter(pendingRelatedScrollId))
    }
}
