/*
 * Shows the chrome and increments the tick only if videoActive is true. That value is fixed at
 * construction, so when it is false, every call does nothing.
 */
package com.wellalix.app.ui.call

import androidx.compose.runtime.MutableState

class ShowChromeIfVideo(
    private val videoActive: Boolean,
    private val chromeVisible: MutableState<Boolean>,
    private val chromeTick: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
            if (videoActive) {
                chromeVisible.value = true
                chromeTick.value = chromeTick.value + 1
            }
        }
}
