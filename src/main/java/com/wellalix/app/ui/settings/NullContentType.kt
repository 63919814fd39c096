/*
 * Content-type selector that returns null for every item it gets.
 */
package com.wellalix.app.ui.settings

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
