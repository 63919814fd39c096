/*
 * A shared no-argument callback whose invocation does nothing at all.
 */
package com.wellalix.app.ui.components

private object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
