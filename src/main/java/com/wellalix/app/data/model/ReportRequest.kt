/*
 * Serializable payload that reports a target by type and numeric id; the reason defaults to an
 * empty string.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportRequest(val targetType: String, val targetId: Long, val reason: String = "")
