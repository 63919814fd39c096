/*
 * Binds one clip to an open callback, giving a no-argument action that calls onOpen with that
 * clip.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto

private class ClipOpenAction(
    private val onOpen: (ClipItemDto) -> Unit,
    private val clip: ClipItemDto,
) : () -> Unit {
    override fun invoke() { onOpen(clip) }
}
