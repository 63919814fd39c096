/*
 * Function that returns null for every item, whatever is passed.
 */
package com.wellalix.app.ui.clips

private object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
