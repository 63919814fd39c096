/*
 * Click handler that resets the stars delta text to 50 on every click, then sets starsOpenState to
 * true.
 */
package com.wellalix.app.ui.moderator

internal class StarsOpenClick(
    private val starsDeltaState: androidx.compose.runtime.MutableState<String>,
    private val starsOpenState: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        starsDeltaState.value = "50"
        starsOpenState.value = true
    }
}
