/*
 * Hides the more-options sheet by setting its shared Compose flag to false.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class ClipPlayerHideMoreSheetAction(
    private val showMoreSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMoreSheet.value = false
    }
}
