/*
 * A stateless () -> Unit object whose invocation performs no action at all.
 */
package com.wellalix.app.ui.chat

internal object MessageInputBarSkipAction : () -> Unit {
    override fun invoke() {}
}
