/*
 * A key function that returns null for every item, whatever is passed.
 */
package com.wellalix.app.ui.chat

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
