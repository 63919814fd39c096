/*
 * Key function that ignores its argument and always returns null.
 */
package com.wellalix.app.ui.moderator

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
