/*
 * Opens the description panel on its first tab. It shows the chrome, resets the initial tab index
 * to 0 on every call, and only then raises the panel flag.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ClipPlayerShowDescAction(
    private val chromeVisible: MutableState<Boolean>,
    private val chromeBump: MutableIntState,
    private val descInitialTab: MutableIntState,
    private val showDesc: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        pulseChrome(chromeVisible, chromeBump)
        descInitialTab.intValue = 0
        showDesc.value = true
    }
}
