package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

/** Tap handler that calls the most recent callback held in [latestTap]. */
internal class BubbleLatestTap(
    private val latestTap: State<() -> Unit>
) : () -> Unit {
    /**
     * Reads latestTap when tapped, so the newest callback runs without a new handler.
     */
    override fun invoke() {
        latestTap.value()
    }
}
