package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

private class TextTapAction(
    private val latestTap: State<() -> Unit>,
) : () -> Unit {
    /**
     * State is read on each call, so the newest tap lambda runs.
     */
    override fun invoke() { latestTap.value() }
}
