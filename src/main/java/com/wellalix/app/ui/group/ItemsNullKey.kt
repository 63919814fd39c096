/*
 * Returns a null key for any item, so the lazy list falls back to position-based keys.
 */
package com.wellalix.app.ui.group

private object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? =
        null
}
