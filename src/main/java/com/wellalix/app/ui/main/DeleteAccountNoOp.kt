/*
 * A singleton callback whose invoke returns Unit and changes no state.
 */
package com.wellalix.app.ui.main

internal object DeleteAccountNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
