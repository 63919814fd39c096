/*
 * A no-argument function object that forwards each call to ClipsViewModel.clearYtHistory.
 */
package com.wellalix.app.ui.clips

internal class ClearYtHistoryAction(private val viewModel: ClipsViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearYtHistory()
}
