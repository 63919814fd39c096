package com.wellalix.app.ui.main

/**
 * Accepts a user id and username but discards both without any effect.
 */
internal object ContactSupportNoOp : Function2<Long, String, Unit> {
    override fun invoke(userId: Long, username: String) = Unit
}
