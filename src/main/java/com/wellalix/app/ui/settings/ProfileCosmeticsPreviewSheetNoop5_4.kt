package com.wellalix.app.ui.settings

internal object ProfileCosmeticsPreviewSheetNoop5_4 : () -> Unit {
    /**
     * Empty handler, so tapping the labelled action changes nothing here.
     */
    override fun invoke() {
    }
}
