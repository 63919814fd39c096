/*
 * A callback for an id and label that ignores both and does nothing.
 */
package com.wellalix.app.ui.group

private object GroupInfoOpenGalleryNoOp : (Long, String) -> Unit {
    override fun invoke(id: Long, label: String) = Unit
}
