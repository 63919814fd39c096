/*
 * One stars ledger entry for kotlinx.serialization; every field has a default, so absent JSON keys
 * still decode.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StarsLedgerItemDto(
    val id: Long = 0,
    val delta: Int = 0,
    val balanceAfter: Int = 0,
    val reason: String = "",
    val refType: String? = null,
    val refId: String? = null,
    val meta: String? = null,
    val createdAt: String? = null,
)
