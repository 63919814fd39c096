/*
 * Turns a per-item key function into a lookup by position in items.
 */
package com.wellalix.app.ui.chat

internal fun <T> giftGridKeyAt(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
