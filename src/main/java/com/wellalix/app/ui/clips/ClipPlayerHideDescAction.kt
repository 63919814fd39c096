/*
 * Hides the description panel by setting its shared Compose flag to false.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class ClipPlayerHideDescAction(
    private val showDesc: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDesc.value = false
    }
}
