/*
 * A single-argument function object that passes the chosen ClipQuality unchanged to
 * ClipsViewModel.setQuality.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.local.ClipQuality

internal class SetQualityAction(private val viewModel: ClipsViewModel) : (ClipQuality) -> Unit {
    override fun invoke(q: ClipQuality) = viewModel.setQuality(q)
}
