/*
 * A stateless callback; invoke returns Unit and touches no state at all.
 */
package com.wellalix.app.ui.main

internal object CreateChannelClickNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
