/*
 * Content-type function that returns null for every argument.
 */
package com.wellalix.app.ui.clips

internal object ClipGridNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
