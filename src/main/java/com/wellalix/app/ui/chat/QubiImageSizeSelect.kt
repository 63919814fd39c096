/*
 * Binds one size option to its callback as a no-argument click function.
 */
package com.wellalix.app.ui.chat

private class QubiImageSizeSelect(
    private val onSelectImageSize: (QubiImageSizeOption) -> Unit,
    private val s: QubiImageSizeOption,
) : () -> Unit {
    override fun invoke() {
        onSelectImageSize(s)
    }
}
