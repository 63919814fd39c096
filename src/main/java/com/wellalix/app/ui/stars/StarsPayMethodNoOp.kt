/*
 * A private callback that does nothing when invoked.
 */
package com.wellalix.app.ui.stars

private object StarsPayMethodNoOp : () -> Unit {
    override fun invoke() = Unit
}
