/*
 * Gates a dismiss callback so that it runs only while no export is in progress; at other times the
 * call is ignored.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

internal class DismissUnlessExporting(
    private val onDismiss: () -> Unit,
    private val exportingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { if (!exportingState.value) onDismiss() }
}
