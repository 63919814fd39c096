/*
 * Stores edited caption text unless it is longer than 1000 characters, keeping the previous value.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

internal class CaptionChangeAction(
    private val caption: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 1000) caption.value = it
    }
}
