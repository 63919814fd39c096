/*
 * Callback that discards an update's success flag and error text.
 */
package com.wellalix.app.ui.chat

internal object IgnoreUpdateProgress : (Boolean, String) -> Unit {
    override fun invoke(
        ok: Boolean,
        error: String,
    ) = Unit
}
