/*
 * A callback that sets the shared showOnboard state to true every time it is invoked.
 */
package com.wellalix.app.ui.main

import androidx.compose.runtime.MutableState

private class SettingsReplayOnboarding(
    private val showOnboard: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showOnboard.value = true
    }
}
