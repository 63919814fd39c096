/*
 * Turns a per-user key function into an index-based key lookup over a fixed items list.
 */
package com.wellalix.app.ui.moderator

import com.wellalix.app.data.model.ModOnlineUserDto

internal class ModeratorOnlineTabKey(
    private val key: (ModOnlineUserDto) -> Any,
    private val items: List<ModOnlineUserDto>,
) : (Int) -> Any {
    /**
     * index must be within items, and the key comes wholly from the key function.
     */
    override fun invoke(index: Int): Any {
        val u = items[index]
        return key(u)
    }
}
