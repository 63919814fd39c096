/*
 * A stateless callback object; its invoke has an empty body and no effect.
 */
package com.wellalix.app.ui.settings

internal object ProfileCosmeticsPreviewSheetHeroAvatarClickNoOp : () -> Unit {
    override fun invoke() {
    }
}
