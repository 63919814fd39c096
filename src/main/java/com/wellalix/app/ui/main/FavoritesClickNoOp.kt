/*
 * A stateless no-argument callback; calling invoke does nothing and returns Unit.
 */
package com.wellalix.app.ui.main

internal object FavoritesClickNoOp : Function0<Unit> {
    override fun invoke() = Unit
}
