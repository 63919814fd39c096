/*
 * Holds a group's string id and title as a kotlinx.serialization value.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TvGroupInfo(
    val id: String,
    val title: String,
)
