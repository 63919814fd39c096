/*
 * Maps an entry to its negated count, so ascending sorts put larger counts first.
 */
package com.wellalix.app.ui.games

internal object ByCountDescending : Function1<Map.Entry<String, Int>, Comparable<*>?> {
    /**
     * Counts 5 and 2 give keys -5 and -2, so 5 sorts first.
     */
    override fun invoke(entry: Map.Entry<String, Int>): Comparable<*>? = -entry.value
}
