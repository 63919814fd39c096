/*
 * Turns a per-item content-type function into a lookup by position in items.
 */
package com.wellalix.app.ui.chat

internal fun <T> giftGridContentTypeAt(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
