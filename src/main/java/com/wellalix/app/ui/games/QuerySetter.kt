/*
 * Text-change callback that stores each new search text in the shared query state unchanged.
 */
package com.wellalix.app.ui.games

import androidx.compose.runtime.MutableState

internal class QuerySetter : (String) -> Unit {
    private lateinit var query: MutableState<String>

    constructor(query: MutableState<String>) {
        this.query = query
    }
    override fun invoke(text: String) { query.value = text }
}
