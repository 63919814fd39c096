/*
 * Stateless singleton long-click callback whose invocation does nothing.
 */
package com.wellalix.app.ui.chat

internal object MessageBubbleNoOpLongClick : () -> Unit {
    override fun invoke() = Unit
}
