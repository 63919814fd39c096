package com.wellalix.app.ui.settings

internal object ProfileCosmeticsPreviewSheetNoop5_3 : () -> Unit {
    /**
     * Empty handler, so this action does nothing in the preview.
     */
    override fun invoke() {
    }
}
