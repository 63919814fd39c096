/*
 * A stateless () -> Unit object whose invoke is empty and has no effect.
 */
package com.wellalix.app.ui.settings

internal object ProfileCosmeticsPreviewSheetViewGalleryNoOp : () -> Unit {
    override fun invoke() {
    }
}
