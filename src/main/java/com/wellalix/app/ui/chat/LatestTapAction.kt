/*
 * Tap callback that runs whatever lambda the State holds when invoked.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

private class LatestTapAction(
    private val latestTap: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() { latestTap.value() }
}
