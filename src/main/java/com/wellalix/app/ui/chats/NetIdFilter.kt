/*
 * A predicate that is true only when the id is in netIds.
 */
package com.wellalix.app.ui.chats

private class NetIdFilter(private val netIds: Set<Long>) : (Long) -> Boolean {
    override fun invoke(id: Long) = id in netIds
}
