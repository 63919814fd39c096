/*
 * A stateless callback object with an empty invoke that fits any () -> Unit slot.
 */
package com.wellalix.app.ui.settings

internal object ProfileCosmeticsPreviewSheetAvatarClickNoOp : () -> Unit {
    override fun invoke() {
    }
}
