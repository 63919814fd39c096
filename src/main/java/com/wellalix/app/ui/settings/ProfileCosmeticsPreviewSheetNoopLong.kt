package com.wellalix.app.ui.settings

internal object ProfileCosmeticsPreviewSheetNoopLong : (Long) -> Unit {
    /**
     * Ignores the effect id, so no effect is applied from here.
     */
    override fun invoke(effectId: Long) {
    }
}
