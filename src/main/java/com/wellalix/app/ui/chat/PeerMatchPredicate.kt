package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.UserDto

/**
 * Predicate matching users with the peer's id.
 */
internal class PeerMatchPredicate(
    private val peer: UserDto
) : (UserDto) -> Boolean {
    /**
     * Matches on id alone, so other peer fields may differ.
     */
    override fun invoke(u: UserDto): Boolean = u.id == peer.id
}
