/*
 * Serializable request body holding one pinned flag, which is true unless set false.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PinFavoriteRequest(
    val pinned: Boolean = true,
)
