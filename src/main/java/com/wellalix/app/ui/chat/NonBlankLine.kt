/*
 * A string predicate that returns true for any string with at least one character.
 */
package com.wellalix.app.ui.chat

internal typealias NonBlankLine = (String) -> Boolean

internal val nonBlankLine: NonBlankLine = { it.isNotEmpty() }
