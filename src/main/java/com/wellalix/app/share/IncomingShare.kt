/*
 * Turns an ACTION_SEND or ACTION_SEND_MULTIPLE intent into share text plus attachment URIs, and
 * resets that intent once it has been handled. fromIntent merges the subject and text extras and
 * reads EXTRA_STREAM by action, using a version-specific getter. It returns null when neither text
 * nor URIs remain. previewLabel builds a short summary of the result. After clearFromIntent sets
 * the action to MAIN, fromIntent returns null for that same intent, so the share is not taken
 * twice.
 */
package com.wellalix.app.share

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable

/** Содержимое, пришедшее из системного «Поделиться». */
data class IncomingShare(
    val text: String,
    val uris: List<Uri>,
    val mimeType: String?
) {
    /**
     * True only for blank text with no URIs. fromIntent never returns such a value, but the
     * constructor allows it.
     */
    val isEmpty: Boolean get() = text.isBlank() && uris.isEmpty()

    val previewLabel: String
        get() = when {
            // Example: 100 characters of text and 3 URIs give the first 80 characters, then "…",
            // then " · 3 вложений".
            uris.isNotEmpty() && text.isNotBlank() ->
                "${text.take(80)}${if (text.length > 80) "…" else ""} · ${
                    if (uris.size == 1) "вложение" else "${uris.size} вложений"
                }"
            uris.isNotEmpty() ->
                if (uris.size == 1) "Вложение" else "${uris.size} вложений"
            else -> text.take(120).ifBlank { "Текст" }
        }

    companion object {
        fun fromIntent(intent: Intent?): IncomingShare? {
            if (intent == null) return null
            val action = intent.action ?: return null
            if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return null

            val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim().orEmpty()
            val body = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
            val mergedText = when {
                // The subject goes on its own line unless the body already contains it. For
                // example, subject "Hi" and body "Hi there" give just "Hi there".
                subject.isNotBlank() && body.isNotBlank() && !body.contains(subject) ->
                    "$subject\n$body"
                body.isNotBlank() -> body
                subject.isNotBlank() -> subject
                else -> ""
            }.trim()

            val uris = mutableListOf<Uri>()
            // SEND carries at most one stream URI, while SEND_MULTIPLE carries a list.
            if (action == Intent.ACTION_SEND) {
                intent.streamUri()?.let { uris += it }
            } else {
                intent.streamUriList().forEach { uris += it }
            }

            if (mergedText.isBlank() && uris.isEmpty()) return null
            // Text is capped at 4000 characters, and URIs are deduplicated before being capped at
            // 10. mimeType is the intent's raw type.
            return IncomingShare(
                text = mergedText.take(4_000),
                uris = uris.distinct().take(10),
                mimeType = intent.type
            )
        }

        private fun Intent.streamUri(): Uri? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            }

        private fun Intent.streamUriList(): List<Uri> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }.orEmpty().filterNotNull()

        /** Сбрасывает action на MAIN и снимает extras входящего share. */
        fun clearFromIntent(intent: Intent?) {
            if (intent == null) return
            if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) return
            intent.action = Intent.ACTION_MAIN
            intent.removeExtra(Intent.EXTRA_TEXT)
            intent.removeExtra(Intent.EXTRA_SUBJECT)
            intent.removeExtra(Intent.EXTRA_STREAM)
            // EXTRA_HTML_TEXT is removed too, although fromIntent does not read it.
            intent.removeExtra(Intent.EXTRA_HTML_TEXT)
        }
    }
}
