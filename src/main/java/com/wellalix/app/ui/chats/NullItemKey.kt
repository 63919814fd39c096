/*
 * A key function that ignores its argument and returns null for every input.
 */
package com.wellalix.app.ui.chats

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
