package com.wellalix.app.data.model

/** Набор доступных ходов в игре «Дурак». */
data class DurakLegalUi(
    val canAttack: Set<String>,
    val canDefend: Map<String, List<Int>>,
    val canTake: Boolean,
    val canDone: Boolean,
)
