/*
 * Serializable request body carrying a single boolean archived flag, encoded by
 * kotlinx.serialization.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SetArchivedRequest(val archived: Boolean)
