/*
 * Returns each clip's id, typed as Any?, so it can serve as a per-clip selector.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto

internal object ClipGridIdSelector : (ClipItemDto) -> Any? {
    override fun invoke(clip: ClipItemDto): Any? = clip.id
}
