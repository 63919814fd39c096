/*
 * A no-argument function object that passes false to ClipsViewModel.setShowQuality on each call.
 */
package com.wellalix.app.ui.clips

internal class HideQualityAction(private val viewModel: ClipsViewModel) : () -> Unit {
    override fun invoke() = viewModel.setShowQuality(false)
}
