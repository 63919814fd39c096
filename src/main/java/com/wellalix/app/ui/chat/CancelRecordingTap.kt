/*
 * Invokes whichever cancel callback the State holds at the moment of the tap.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.State

internal class CancelRecordingTap(
    private val latestCancel: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        latestCancel.value.invoke()
    }
}
