/*
 * Serializable description of the stars payment methods, where each field missing from decoded
 * input takes its declared default.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StarsPayMethodsDto(
    val ok: Boolean = false,
    val qpay: StarsPayMethodInfoDto? = null,
    val kassly: StarsPayMethodInfoDto? = null,
    val kasslyFeePct: Double = 11.0,
    val rubPerUsdt: Double = 95.0
)
