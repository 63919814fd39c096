package com.wellalix.app.ui.settings

internal object ProfileCosmeticsPreviewSheetNoop5_2 : () -> Unit {
    /**
     * Empty handler, so this action does nothing in the preview.
     */
    override fun invoke() {
    }
}
