package com.wellalix.app.ui.chat

/** youtu.be/ID, youtube.com/watch?v=ID and its /shorts/, /embed/, /live/ forms (any subdomain). */
private val youtubeShareRegex = Regex(
    """^https?://(?:[a-z0-9-]+\.)?(?:youtu\.be/|youtube\.com/(?:watch\?(?:[^#]*&)?v=|shorts/|embed/|live/))([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])""",
    RegexOption.IGNORE_CASE,
)

/** The video id of a YouTube share link, which the chat opens in the app's own player; null for other links. */
internal fun extractYoutubeShareId(url: String): String? = youtubeShareRegex.find(url.trim())?.groupValues?.get(1)
