/*
 * Serializable request body wrapping a list of showcase blocks, empty by default.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileShowcaseRequest(
    val blocks: List<ProfileShowcaseBlockDto> = emptyList()
)
