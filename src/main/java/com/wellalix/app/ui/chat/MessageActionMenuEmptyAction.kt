/*
 * Zero-argument callback that does nothing when invoked.
 */
package com.wellalix.app.ui.chat

private object MessageActionMenuEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
