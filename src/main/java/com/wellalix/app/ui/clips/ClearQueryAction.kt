/*
 * Callable no-argument action that resets the shared query state to empty.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

class ClearQueryAction(
    private val query: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        query.value = ""
    }
}
