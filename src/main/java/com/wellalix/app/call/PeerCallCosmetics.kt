package com.wellalix.app.call

/** The peer's avatar frame and name styling, shown on the call screen. */
data class PeerCallCosmetics(
    val avatarUrl: String? = null,
    val avatarFrame: String? = null,
    val namePlate: String? = null,
    val nameColor: String? = null,
)
