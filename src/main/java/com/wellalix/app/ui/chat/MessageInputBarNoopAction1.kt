package com.wellalix.app.ui.chat

/**
 * A stateless singleton, so every use shares one instance that does nothing.
 */
internal object MessageInputBarNoopAction1 : () -> Unit {
    override fun invoke() {}
}
