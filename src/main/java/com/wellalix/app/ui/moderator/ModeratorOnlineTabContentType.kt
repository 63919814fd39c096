/*
 * Content-type function for the online tab list that returns null for every item.
 */
package com.wellalix.app.ui.moderator

internal object ModeratorOnlineTabContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
