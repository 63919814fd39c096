package com.wellalix.app.ui.clips

/**
 * Counterpart of HideQualityAction; always passes true to setShowQuality, so this action never
 * clears the quality flag.
 */
internal class ShowQualityAction(private val viewModel: ClipsViewModel) : () -> Unit {
    override fun invoke() = viewModel.setShowQuality(true)
}
