package com.wellalix.app.ui.chat

/**
 * Accepts any Boolean and ignores it; the singleton keeps no state.
 */
internal object MessageInputBarBoolAction5 : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {}
}
