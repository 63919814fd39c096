/*
 * Acts as a predicate that is true for the user whose id equals peerId.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.UserDto

internal class SeedPeerMatcher(private val peerId: Long) : (UserDto) -> Boolean {
    override fun invoke(it: UserDto) = it.id == peerId
}
