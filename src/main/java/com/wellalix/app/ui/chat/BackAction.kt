/*
 * Wraps a back callback as a function object that simply invokes it.
 */
package com.wellalix.app.ui.chat

internal class BackAction(
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val onBack = this.onBack
        onBack()
    }
}
