/*
 * Shows QuickEmojis as tappable large glyphs in a lazy list, and each tap appends that emoji to
 * the end of the shared text state.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class EmojiRowContent(private val text: MutableState<String>) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // No key is given, so rows are tracked by position and repeated emojis cause no key clash;
        // clip comes before clickable so the ripple keeps the rounded corners, and the padding
        // after it lies inside the tap area.
        scope.items(QuickEmojis) { emoji ->
            Text(
                emoji,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { text.value += emoji }
                    .padding(6.dp),
                fontSize = 26.sp,
            )
        }
    }
}
