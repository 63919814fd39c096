/*
 * Sets showMuteSheet to true when invoked, so composables reading that state can show the mute
 * sheet.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class MuteSheetOpener(private val showMuteSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showMuteSheet.value = true }
}
