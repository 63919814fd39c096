package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

internal class LatestTapAction(
    private val latestTap: State<() -> Unit>,
) : () -> Unit {
    /**
     * The State is read on every tap, so the newest lambda always runs.
     */
    override fun invoke() {
        latestTap.value.invoke()
    }
}
