/*
 * Serializable request body holding a single required flag for the pinned state.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable data class SetPinnedRequest(val pinned: Boolean)
