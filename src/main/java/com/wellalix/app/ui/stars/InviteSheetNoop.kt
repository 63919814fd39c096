/*
 * A shared callback that does nothing, for slots that need a () -> Unit.
 */
package com.wellalix.app.ui.stars

internal object InviteSheetNoop : () -> Unit {
    override fun invoke() = Unit
}
