/*
 * Writes each edited search text into `query`, so any composable that reads it recomposes.
 */
package com.wellalix.app.ui.group

private class QueryChangeHandler(
    private val query: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
    }
}
