package com.wellalix.app.ui.clips

/**
 * Counterpart of HideQualityAction; always passes true to setShowQuality.
 */
internal class ShowQualityAction(private val viewModel: ClipsViewModel) : () -> Unit {
    override fun invoke() = viewModel.setShowQuality(true)
}
