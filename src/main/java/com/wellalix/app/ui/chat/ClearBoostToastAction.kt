/*
 * Dismiss callback used by BoostToastContent; it resets the shared boost toast pair to null.
 */
package com.wellalix.app.ui.chat

internal class ClearBoostToastAction(
    private val boostToastState: androidx.compose.runtime.MutableState<Pair<Boolean, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        boostToastState.value = null
    }
}
