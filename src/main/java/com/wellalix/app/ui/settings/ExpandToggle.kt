/*
 * Flips the shared Boolean state on each call, so it can serve as a click callback.
 */
package com.wellalix.app.ui.settings

import androidx.compose.runtime.MutableState

internal class ExpandToggle(private val expanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { expanded.value = !expanded.value }
}
