/*
 * Serializable request body carrying a single integer delta, which is zero unless given.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ModStarsBalanceRequest(
    val delta: Int = 0,
)
