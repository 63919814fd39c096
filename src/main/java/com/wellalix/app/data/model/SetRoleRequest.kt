/*
 * Serializable request body carrying one required role, sent as a plain string.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable data class SetRoleRequest(val role: String)
