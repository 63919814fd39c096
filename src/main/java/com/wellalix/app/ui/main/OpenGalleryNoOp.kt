package com.wellalix.app.ui.main

/**
 * Ignores both the user id and the title; calling it has no effect.
 */
internal object OpenGalleryNoOp : Function2<Long, String, Unit> {
    override fun invoke(userId: Long, title: String) = Unit
}
