/*
 * Serializable request body carrying the index of the chosen poll option for a vote.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VotePollRequest(val optionIndex: Int)
