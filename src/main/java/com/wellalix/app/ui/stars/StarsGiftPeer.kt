/*
 * Holds a gift recipient's id and name, with optional username and avatar fields.
 */
package com.wellalix.app.ui.stars

data class StarsGiftPeer(
    val id: Long,
    val name: String,
    val username: String = "",
    val avatarUrl: String? = null,
    val avatarFrame: String? = null,
)
