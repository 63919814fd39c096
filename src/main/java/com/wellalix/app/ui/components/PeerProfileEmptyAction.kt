/*
 * A shared no-op callback for any place that needs a () -> Unit action.
 */
package com.wellalix.app.ui.components

private object PeerProfileEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
