/*
 * Stateless singleton click callback whose invocation does nothing.
 */
package com.wellalix.app.ui.chat

internal object MessageBubbleNoOpClick : () -> Unit {
    override fun invoke() = Unit
}
