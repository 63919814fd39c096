/*
 * Content-type function that returns null for any item.
 */
package com.wellalix.app.ui.group

object GroupMemberNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
