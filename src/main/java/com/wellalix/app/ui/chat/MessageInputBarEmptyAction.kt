/*
 * A stateless callback object that does nothing, usable as a default () -> Unit.
 */
package com.wellalix.app.ui.chat

internal object MessageInputBarEmptyAction : () -> Unit {
    override fun invoke() {}
}
