/*
 * Resets the shared sanction-sheet state to null when invoked as a callback.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

internal class ClearSanctionSheet(private val sanctionSheet: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        sanctionSheet.value = null
    }
}
