/*
 * A single string callback that ignores its argument and does nothing.
 */
package com.wellalix.app.ui.components

private object NoOpStringSelect : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
