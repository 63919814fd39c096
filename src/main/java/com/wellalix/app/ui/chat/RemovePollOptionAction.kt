/*
 * Removes the poll option at a fixed index from the shared options list.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class RemovePollOptionAction(
    private val pollOptionsState: MutableState<List<String>>,
    private val index: Int,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        val it = pollOptionsState.value
        // The list is copied and reassigned, so the state gets a new instance. removeAt throws if
        // the index is out of range.
        pollOptionsState.value = it.toMutableList().apply { removeAt(index) }
    }
}
