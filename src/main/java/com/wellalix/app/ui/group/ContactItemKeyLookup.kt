/*
 * Maps a lazy-list index to the key that `key` computes for the user at that index.
 */
package com.wellalix.app.ui.group

import com.wellalix.app.data.model.UserDto

private class ContactItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<UserDto>,
) : (Int) -> Any {
    override fun invoke(index: Int) =
        key.invoke(items[index])
}
