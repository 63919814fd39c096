package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

// ── Join by token ─────────────────────────────────────────────────────────────

@Serializable
data class JoinByTokenRequest(
    val slugOrToken: String
)
