/*
 * A Boolean callback object that discards its argument and has no effect.
 */
package com.wellalix.app.ui.chat

internal object MessageInputBarIgnoreFlag : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {}
}
