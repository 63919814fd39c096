/*
 * A provider object that always returns false, usable as a default () -> Boolean.
 */
package com.wellalix.app.ui.chat

internal object MessageInputBarFalseProvider : () -> Boolean {
    override fun invoke(): Boolean = false
}
