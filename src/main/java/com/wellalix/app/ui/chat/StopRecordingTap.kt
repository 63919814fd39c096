/*
 * Invokes whichever stop callback the State holds at the moment of the tap.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

internal class StopRecordingTap(
    private val latestStop: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        latestStop.value.invoke()
    }
}
