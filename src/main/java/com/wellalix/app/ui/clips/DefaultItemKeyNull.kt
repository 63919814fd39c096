package com.wellalix.app.ui.clips

/**
 * Default item key function: gives no key for any item.
 */
object DefaultItemKeyNull : Function1<Any?, Nothing?> {
    /**
     * A null key lets the lazy list fall back to the item's position.
     */
    override fun invoke(p: Any?): Nothing? = null
}
