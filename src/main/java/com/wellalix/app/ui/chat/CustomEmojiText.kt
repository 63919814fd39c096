package com.wellalix.app.ui.chat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.em
import coil.compose.AsyncImage
import com.wellalix.app.ui.components.resolveMediaUrl
import com.wellalix.app.util.CustomEmoji

/**
 * A bubble's custom emoji tokens as their pack images, as the composer shows them. Each token
 * stays in the text as its placeholder's alternate text, so the offsets of [text]'s link and mention
 * annotations still hold.
 */
internal fun withCustomEmoji(text: AnnotatedString): Pair<AnnotatedString, Map<String, InlineTextContent>> {
    val tokens = CustomEmoji.findTokens(text.text)
    if (tokens.isEmpty()) return text to emptyMap()
    val inline = HashMap<String, InlineTextContent>()
    val shown = buildAnnotatedString {
        var at = 0
        tokens.forEach { t ->
            append(text.subSequence(at, t.range.first))
            val id = "${t.pack}/${t.name}"
            appendInlineContent(id, text.text.substring(t.range))
            inline.getOrPut(id) {
                val url = CustomEmoji.customEmojiUrl(t.pack, t.name)
                InlineTextContent(Placeholder(1.4.em, 1.4.em, PlaceholderVerticalAlign.TextCenter)) {
                    AsyncImage(resolveMediaUrl(url) ?: url, contentDescription = t.name, modifier = Modifier.fillMaxSize())
                }
            }
            at = t.range.last + 1
        }
        append(text.subSequence(at, text.length))
    }
    return shown to inline
}
