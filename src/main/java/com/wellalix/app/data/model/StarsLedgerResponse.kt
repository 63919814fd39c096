/*
 * Wraps ledger entries in an items list; a missing items key decodes as empty.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StarsLedgerResponse(
    val items: List<StarsLedgerItemDto> = emptyList(),
)
