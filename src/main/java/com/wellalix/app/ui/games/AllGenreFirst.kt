/*
 * Sort key that places the "all" entry before every other genre.
 */
package com.wellalix.app.ui.games

internal object AllGenreFirst : (Map.Entry<String, Int>) -> Comparable<*> {
    override fun invoke(entry: Map.Entry<String, Int>): Comparable<*> {
        return if (entry.key == "all") 0 else 1
    }
}
