/*
 * A singleton callback that takes no arguments and does nothing when invoked.
 */
package com.wellalix.app.ui.settings

internal object ProfileCosmeticsPreviewSheetGiftsOpenAllNoOp : () -> Unit {
    override fun invoke() {
    }
}
