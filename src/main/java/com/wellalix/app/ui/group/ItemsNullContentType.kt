/*
 * Gives null as the content type for any item, so all items count as one type.
 */
package com.wellalix.app.ui.group

private object ItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? =
        null
}
