/*
 * Sets exportRequested to true when invoked, so code observing that state can react to the export
 * request.
 */
package com.wellalix.app.ui.group

import androidx.compose.runtime.MutableState

internal class ExportOpener(private val exportRequested: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { exportRequested.value = true }
}
