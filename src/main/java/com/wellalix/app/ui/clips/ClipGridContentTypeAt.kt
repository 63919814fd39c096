/*
 * Adapts a per-clip content-type function into an index-based one by looking up items[index] on
 * each call.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto

internal class ClipGridContentTypeAt(
    private val items: List<ClipItemDto>,
    private val contentType: (ClipItemDto) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
