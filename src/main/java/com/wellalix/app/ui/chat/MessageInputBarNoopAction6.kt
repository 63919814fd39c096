package com.wellalix.app.ui.chat

/**
 * A stateless singleton action; every call is a no-op with no effect.
 */
internal object MessageInputBarNoopAction6 : () -> Unit {
    override fun invoke() {}
}
