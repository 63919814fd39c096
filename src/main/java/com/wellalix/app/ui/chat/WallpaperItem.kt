package com.wellalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda

/**
 * Draws one colour swatch in a lazy list; tapping applies that colour as a mode 1 wallpaper.
 */
private class WallpaperItem(

    private val items: List<Int>,

    private val wallpaperOverride: State<WallpaperOverride>,

    private val viewModel: ChatViewModel

) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    @Composable

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {

        // items holds ARGB ints; index comes from the lazy list and must be within items.
        val argb = items[index]

        // Read during composition, so changing the override recomposes the swatch and moves the
        // mark.
        val wp = wallpaperOverride.value

        // Mode 1 is a solid colour wallpaper
        val isSelected = wp.isOverriding && wp.mode == 1 && wp.colorArgb == argb

        // Clip comes before background and clickable, so both the fill and the tap area are round.
        Box(

            modifier = Modifier

                .size(44.dp)

                .clip(CircleShape)

                .background(Color(argb))

                .clickable(

                    onClick = { viewModel.setChatWallpaper(1, argb) }

                ),

            contentAlignment = Alignment.Center

        ) {

            // Only a colour matching an active mode 1 override gets the icon; an override in
            // another mode marks no swatch.
            if (isSelected) {

                Icon(

                    imageVector = Icons.AutoMirrored.Filled.Send,

                    contentDescription = null,

                    modifier = Modifier.size(20.dp),

                    tint = Color.White

                )

            }

        }

    }

}
