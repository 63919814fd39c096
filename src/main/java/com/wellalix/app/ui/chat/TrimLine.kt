/*
 * Removes leading and trailing whitespace from a string.
 */
package com.wellalix.app.ui.chat

internal typealias TrimLine = (String) -> String

internal val trimLine: TrimLine = { it.trim() }
