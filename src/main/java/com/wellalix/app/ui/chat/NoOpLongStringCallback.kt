/*
 * A shared (Long, String) callback that ignores both values.
 */
package com.wellalix.app.ui.chat

internal typealias NoOpLongStringCallback = (Long, String) -> Unit

internal val noOpLongStringCallback: NoOpLongStringCallback = { _, _ -> }
