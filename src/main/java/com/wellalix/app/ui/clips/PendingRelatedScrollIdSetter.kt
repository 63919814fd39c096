/*
 * Writes the id it receives into pendingRelatedScrollId; RelatedLoadAction hands it to
 * onNeedRelated as that call's id callback.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class PendingRelatedScrollIdSetter(private val pendingRelatedScrollId: MutableState<String?>) : (String) -> Unit {
    override fun invoke(firstId: String) {
        pendingRelatedScrollId.value = firstId
    }
}
