/*
 * Another stateless callback object with an empty body, usable as a default () -> Unit.
 */
package com.wellalix.app.ui.chat

internal object MessageInputBarIdleAction : () -> Unit {
    override fun invoke() {}
}
