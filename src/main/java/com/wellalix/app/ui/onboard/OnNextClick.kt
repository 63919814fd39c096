/*
 * Wraps a callback as a function object that simply runs onNext when invoked.
 */
package com.wellalix.app.ui.onboard

private class OnNextClick(private val onNext: () -> Unit) : () -> Unit {
    override fun invoke() { onNext() }
}
