/*
 * Opens the description view on tab 1 by setting descInitialTab before raising showDesc, so the
 * tab index is already in place when showDesc turns true.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ShowDescriptionAction(
    private val descInitialTab: MutableIntState,
    private val showDesc: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        descInitialTab.intValue = 1
        showDesc.value = true
    }
}
