/*
 * A private callback that returns Unit and has no effect.
 */
package com.wellalix.app.ui.stars

private object StarsPurchaseConfirmNoOp : () -> Unit {
    override fun invoke() = Unit
}
