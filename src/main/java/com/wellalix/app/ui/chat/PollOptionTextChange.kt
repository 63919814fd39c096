/*
 * Handles edits to one poll option. The typed text is cut to 80 characters and written into a
 * copied list at the fixed index, and that copy then replaces the state value.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class PollOptionTextChange(

    private val pollOptions: MutableState<List<String>>,

    private val index: Int

) : Lambda<Unit>(1), Function1<String, Unit> {

    override fun invoke(text: String) {

        // Longer input is truncated rather than rejected: 100 typed characters keep only the first
        // 80.
        val newText = text.take(80)

        val list = pollOptions.value.toMutableList()

        // The index must lie within the current list, or this throws IndexOutOfBoundsException.
        // Working on a copy leaves the old list untouched until the assignment.
        list[index] = newText

        pollOptions.value = list

    }

}
