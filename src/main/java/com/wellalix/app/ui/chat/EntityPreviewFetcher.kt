/*
 * Wraps the view model's entity preview lookup as a suspend function from a string to a preview
 * result.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.LinkPreviewDto

internal class EntityPreviewFetcher(
    private val viewModel: ChatViewModel,
) : suspend (String) -> Result<LinkPreviewDto> {
    override suspend fun invoke(p1: String): Result<LinkPreviewDto> =
        viewModel.fetchEntityPreview(p1)
}
