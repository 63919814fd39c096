package com.wellalix.app.ui.qpay

/** UI state for the Qpay screen: embed URL, refresh ticks and optional deep-link JSON. */
data class QpayUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val embedUrl: String? = null,
    val softRefreshTick: Int = 0,
    val deepLinkTick: Int = 0,
    val deepLinkJson: String? = null,
)
