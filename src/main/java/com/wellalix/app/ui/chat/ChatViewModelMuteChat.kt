/*
 * A callback with the (Boolean, String) result shape whose invoke ignores both arguments.
 */
package com.wellalix.app.ui.chat

internal object ChatViewModelMuteChat : (Boolean, String) -> Unit {
    override fun invoke(p1: Boolean, p2: String) {}
}
