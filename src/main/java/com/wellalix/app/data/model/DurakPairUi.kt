/*
 * Pairs one attack card with its covering card, null while uncovered.
 */
package com.wellalix.app.data.model

data class DurakPairUi(
    val attack: DurakCardUi,
    val defense: DurakCardUi?,
)
