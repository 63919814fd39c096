/*
 * Wraps a callback as a function object that simply runs onPrev when invoked.
 */
package com.wellalix.app.ui.onboard

private class OnPrevClick(private val onPrev: () -> Unit) : () -> Unit {
    override fun invoke() { onPrev() }
}
