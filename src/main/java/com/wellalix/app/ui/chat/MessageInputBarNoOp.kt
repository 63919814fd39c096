/*
 * A callback object with an empty body, suitable as a default for any () -> Unit.
 */
package com.wellalix.app.ui.chat

internal object MessageInputBarNoOp : () -> Unit {
    override fun invoke() {}
}
