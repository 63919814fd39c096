/*
 * Draws the layer shown behind a chat row while it is swiped: a full-size box whose colour and
 * icon follow the swipe action in appearance prefs. Value 1 (pin) and value 3 (archive) match the
 * actions DismissConfirmHandler runs for those values. Every other value, including 2, shows the
 * delete colour and icon. Content is aligned to the end edge, the side an end-to-start swipe
 * uncovers first.
 */
package com.wellalix.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.local.ChatAppearancePrefs
import com.wellalix.app.ui.theme.brandAccent

internal class SwipeBackground(
    private val appearanceState: State<ChatAppearancePrefs>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Padding is applied after background, so the colour fills the whole box while the icon is
        // inset 20 dp horizontally.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    // Swipe action: 1 = pin, 3 = archive, otherwise delete
                    when (appearanceOf(appearanceState).swipeAction) {
                        1    -> brandAccent
                        3    -> MaterialTheme.colorScheme.tertiary
                        else -> MaterialTheme.colorScheme.error
                    },
                )
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The prefs are read again here with the same 1/3/else mapping as the colour, so icon
            // and colour always agree. A null contentDescription marks the icon as decorative for
            // accessibility services.
            Icon(
                imageVector = when (appearanceOf(appearanceState).swipeAction) {
                    1    -> Icons.Default.PushPin
                    3    -> Icons.Default.Archive
                    else -> Icons.Default.Delete
                },
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.White,
            )
        }
    }
}
