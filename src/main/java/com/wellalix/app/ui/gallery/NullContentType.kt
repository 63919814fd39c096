/*
 * Returns null as the content type for any item given.
 */
package com.wellalix.app.ui.gallery

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
