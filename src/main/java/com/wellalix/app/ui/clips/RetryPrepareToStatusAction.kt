/*
 * A no-argument function object that forwards each call to ClipsViewModel.retryPrepareToStatus.
 */
package com.wellalix.app.ui.clips

internal class RetryPrepareToStatusAction(private val viewModel: ClipsViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryPrepareToStatus()
}
