/*
 * Callable that hides the boost toast by setting its shared state to null.
 */
package com.wellalix.app.ui.chat

internal class ClearBoostToast(
    private val boostToastState: androidx.compose.runtime.MutableState<Pair<Boolean, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        boostToastState.value = null
    }
}
