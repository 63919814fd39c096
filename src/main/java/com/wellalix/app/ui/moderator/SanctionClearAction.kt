/*
 * Click handler that passes the sanction's "userId" number to the clear callback.
 */
package com.wellalix.app.ui.moderator

import kotlinx.serialization.json.JsonObject

internal class SanctionClearAction(
    private val onClear: (Long) -> Unit,
    private val s: JsonObject,
) : () -> Unit {
    override fun invoke() {
        onClear(s.longNum("userId"))
    }
}
