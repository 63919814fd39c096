/*
 * Acts as a predicate for entries whose value is more than 10_000 below now; for example, now
 * 20_000 and value 9_999 qualifies.
 */
package com.wellalix.app.ui.chat

private class StaleTypingEntry(private val now: Long) :
    (Map.Entry<String, Long>) -> Boolean {
    override fun invoke(it: Map.Entry<String, Long>) = now - it.value > 10_000
}
