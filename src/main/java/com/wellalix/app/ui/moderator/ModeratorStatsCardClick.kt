/*
 * Runs the card's optional onClick as a no-argument action, and does nothing when it is null.
 */
package com.wellalix.app.ui.moderator

internal class ModeratorStatsCardClick(private val card: ModStatCard) : Function0<Unit> {
    override operator fun invoke() {
        card.onClick?.invoke()
    }
}
