/*
 * Content-type function that returns null for any item it gets.
 */
package com.wellalix.app.ui.clips

internal val NullContentType: (Any?) -> Any? = { null }
