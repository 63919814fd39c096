/*
 * A callback that sets the profileCosmeticsOpen state to true; a second call leaves it true.
 */
package com.wellalix.app.ui.main

import androidx.compose.runtime.MutableState

private class OpenProfileCosmetics(
    private val profileCosmeticsOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        profileCosmeticsOpen.value = true
    }
}
