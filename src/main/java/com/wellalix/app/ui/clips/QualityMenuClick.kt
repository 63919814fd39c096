/*
 * Handles the quality menu item: it closes the more sheet, then calls onQualityClick.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

internal class QualityMenuClick(
    private val onQualityClick: () -> Unit,
    private val showMoreSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowMoreSheet(showMoreSheet, false)
        onQualityClick()
    }
}
