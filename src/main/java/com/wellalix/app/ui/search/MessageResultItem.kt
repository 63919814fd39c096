/*
 * Draws one entry of a lazy list of messages: it looks up the message at the given index, builds
 * its preview text with the context, and shows a clickable list item whose click handler is built
 * from the caller's callback and that message.
 */
package com.wellalix.app.ui.search

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.notify.MessagePreview

// Message list item: a clickable entry showing a preview of at most 80 characters
class MessageResultItem(
    private val items: List<MessageDto>,
    private val context: Context,
    private val onUserClick: (String, String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        idx: Int,
    ) {
            val m = items[idx]
            val raw = MessagePreview.forMessage(context, m)
            // A blank preview is replaced by a fixed placeholder, then the text is cut to 80
            // characters, so a 120-character preview shows only its first 80.
            val preview = (if (raw.isBlank()) "(без текста)" else raw.toString()).take(80)
            ListItem(
                headlineContent = MessageHeadline8(preview),
                supportingContent = MessageSupporting8(m),
                modifier = Modifier.clickable(onClick = MessageClick8(onUserClick, m)),
            )
        }
}
