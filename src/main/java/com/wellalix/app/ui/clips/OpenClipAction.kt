/*
 * Adapts ClipsViewModel.openClip into a function value that takes a clip.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto

internal class OpenClipAction(
  private val viewModel: ClipsViewModel,
) : (ClipItemDto) -> Unit {
  override fun invoke(clip: ClipItemDto) {
    viewModel.openClip(clip)
  }
}
