/*
 * Draws the like icon for one status. A liked status gets the filled heart tinted with the brand
 * accent, and any other status gets the outline heart in white.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.wellalix.app.data.model.StatusDto
import com.wellalix.app.ui.components.BrandChromeIcon
import com.wellalix.app.ui.components.BrandChromeIcons
import com.wellalix.app.ui.theme.brandAccent

internal class StoryLikeIcon(
    private val current: StatusDto,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BrandChromeIcon(
            imageVector = if (current.likedByMe) BrandChromeIcons.heartFilled else BrandChromeIcons.heart,
            contentDescription = "Лайк",
            tint = if (current.likedByMe) brandAccent else Color.White,
        )
    }
}
