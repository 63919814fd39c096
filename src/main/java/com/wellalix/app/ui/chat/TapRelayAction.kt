/*
 * Tap callback that relays to the lambda the State holds when invoked.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

private class TapRelayAction(
    private val latestTap: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() { latestTap.value() }
}
