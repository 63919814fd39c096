/*
 * Makes the chrome visible and increments the tick (3 becomes 4), so each call changes state even
 * when the chrome is already visible.
 */
package com.wellalix.app.ui.call

import androidx.compose.runtime.MutableState

class ShowChromeAndBumpTick(
    private val chromeVisible: MutableState<Boolean>,
    private val chromeTick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
            chromeVisible.value = true
            chromeTick.value = chromeTick.value + 1
        }
}
