package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

/**
 * Switch callback that stores the new view-once flag in state.
 */
internal class ViewOnceToggle(
    private val viewOnce: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        viewOnce.value = p1
    }
}
