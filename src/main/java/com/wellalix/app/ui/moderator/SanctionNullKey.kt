/*
 * A key function that ignores its item and always returns null.
 */
package com.wellalix.app.ui.moderator

object SanctionNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
