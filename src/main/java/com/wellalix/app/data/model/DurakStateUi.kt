/*
 * Bundles one game room's snapshot for display: counts, own hand, table pairs, role flags, allowed
 * moves and a hint; unlike its neighbours, it is not serializable.
 */
package com.wellalix.app.data.model

data class DurakStateUi(
    val roomId: String,
    val status: String,
    val stockCount: Int,
    val trumpLabel: String,
    val opponentHandCount: Int,
    val myHand: List<DurakCardUi>,
    val table: List<DurakPairUi>,
    val youAreAttacker: Boolean,
    val youAreDefender: Boolean,
    val winnerId: Long?,
    val loserId: Long?,
    val legal: DurakLegalUi,
    val hint: String,
)
