/*
 * Turns a per-clip key function into an index-based one by reading items[index] on each call.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto

internal class ClipGridKeyAt(
    private val items: List<ClipItemDto>,
    private val key: (ClipItemDto) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
