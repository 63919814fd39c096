/*
 * A function object that forwards each invocation unchanged to the captured onTap callback.
 */
package com.wellalix.app.ui.favorites

private class FavoriteBubbleTap11(
    private val onTap: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onTap()
    }
}
