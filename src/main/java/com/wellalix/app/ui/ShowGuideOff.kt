/*
 * Sets the shared showGuide state to false, recomposing any composable that reads it.
 */
package com.wellalix.app.ui

import androidx.compose.runtime.MutableState

class ShowGuideOff(private val showGuide: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showGuide.value = false
    }
}
