/*
 * Handles the minimize menu item: it closes the more sheet first, then passes the clip captured at
 * construction to onMinimize.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ClipItemDto

internal class MinimizeMenuClick(
    private val onMinimize: (ClipItemDto) -> Unit,
    private val moreClip: ClipItemDto,
    private val showMoreSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowMoreSheet(showMoreSheet, false)
        onMinimize(moreClip)
    }
}
