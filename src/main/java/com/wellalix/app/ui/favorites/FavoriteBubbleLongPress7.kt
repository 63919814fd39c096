/*
 * A function object that forwards each invocation unchanged to the captured onLongPress callback.
 */
package com.wellalix.app.ui.favorites

private class FavoriteBubbleLongPress7(
    private val onLongPress: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onLongPress()
    }
}
