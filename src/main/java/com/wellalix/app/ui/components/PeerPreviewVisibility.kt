package com.wellalix.app.ui.components

/** Поля предпросмотра собеседника. */
data class PeerPreviewVisibility(
    val phone: String?,
    val email: String?,
    val isOnline: Boolean
)
