/*
 * A callback that does nothing, for places that need a Function0 but no action.
 */
package com.wellalix.app.ui.moderator

internal object ModeratorPanelNoOpAction : Function0<Unit> {
    override fun invoke() {
        // Empty
    }
}
