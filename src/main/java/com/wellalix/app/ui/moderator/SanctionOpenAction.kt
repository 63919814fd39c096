/*
 * Click handler that passes the sanction's "userId" number to the open callback.
 */
package com.wellalix.app.ui.moderator

import kotlinx.serialization.json.JsonObject

internal class SanctionOpenAction(
    private val onOpen: (Long) -> Unit,
    private val s: JsonObject,
) : () -> Unit {
    override fun invoke() {
        onOpen(s.longNum("userId"))
    }
}
