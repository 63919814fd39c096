/*
 * Takes no arguments, and invoking it does nothing at all.
 */
package com.wellalix.app.ui.settings

internal object ProfileCosmeticsPreviewSheetSearchNoOp : () -> Unit {
    override fun invoke() {
    }
}
