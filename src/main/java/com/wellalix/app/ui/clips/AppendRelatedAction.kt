/*
 * Turns a clip plus a navigate-by-id callback into a ClipsViewModel.appendRelatedFrom call,
 * wrapping the callback in RelatedNextAction so null ids are dropped.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto

internal class AppendRelatedAction(private val viewModel: ClipsViewModel) : (ClipItemDto, (String) -> Unit) -> Unit {
    override fun invoke(clip: ClipItemDto, goNext: (String) -> Unit) =
        viewModel.appendRelatedFrom(clip, RelatedNextAction(goNext))
}
