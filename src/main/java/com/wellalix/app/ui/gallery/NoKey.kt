/*
 * A function that ignores its argument and always returns null.
 */
package com.wellalix.app.ui.gallery

private object NoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
