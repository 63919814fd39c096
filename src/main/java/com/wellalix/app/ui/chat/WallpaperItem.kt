/*
 * Renders a round colour swatch that shows a white marker icon while the chat's active wallpaper
 * override is exactly that solid colour.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.local.ChatWallpaperOverride

/**
 * Draws one colour swatch of the wallpaper sheet's row; tapping applies that colour as a mode 1
 * wallpaper.
 */
@Composable
internal fun WallpaperPresetSwatch(

    argb: Int,

    wallpaperOverride: State<ChatWallpaperOverride>,

    viewModel: ChatViewModel

) {

    run {

        // Reading wallpaperOverride.value during composition subscribes the swatch to that state.
        // Switching the wallpaper therefore recomposes every swatch and moves the marker.
        val wp = wallpaperOverride.value

        // Mode 1 is a solid colour wallpaper
        val isSelected = wp.isOverriding() && wp.mode == 1 && wp.colorArgb == argb

        // Draws a 44dp circle filled with the swatch colour. A click always sends mode 1 with this
        // colour, even when the swatch is already selected, so a repeated tap resends the same
        // value.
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

            // For example, an active override in mode 1 whose colorArgb equals this swatch's argb
            // shows the icon. The same colour under another mode, or with no active override,
            // shows nothing.
            if (isSelected) {

                // The Send icon serves as the selection mark. It is drawn 20dp and white over the
                // colour, with no content description.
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
