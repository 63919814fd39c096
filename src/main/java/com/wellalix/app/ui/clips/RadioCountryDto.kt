/*
 * Serializable country entry where id is required and title and emoji default to empty.
 */
package com.wellalix.app.ui.clips

import kotlinx.serialization.Serializable

@Serializable
data class RadioCountryDto(
    val id: String,
    val title: String = "",
    val emoji: String = "",
)
