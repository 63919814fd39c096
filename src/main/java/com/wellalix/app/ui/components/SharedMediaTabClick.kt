/*
 * Click callback that writes its fixed tab index into the shared selected-tab state.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableIntState

internal class SharedMediaTabClick(
    private val i: Int,
    private val tabState: MutableIntState,
) : () -> Unit {

    override fun invoke() {
        tabState.intValue = i
    }
}
