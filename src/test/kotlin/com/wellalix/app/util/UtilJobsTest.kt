/*
 * Calls the text, emoji, display-text, download-policy and username helpers directly with literal
 * inputs and checks their results. UT3 is the only test that touches Android state: useTransport
 * makes the active network report Wi-Fi or cellular before the policy is asked.
 */
package com.wellalix.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.wellalix.app.data.local.DataStoragePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The public text, emoji, download-policy and username helpers (jobs UT1–UT4). */
@RunWith(RobolectricTestRunner::class)
class UtilJobsTest {

    @Test
    fun `UT1 formats text for the wire and strips it for length`() {
        // The selection from 4 to 6 covers "hi", with an exclusive end, so the markers go around
        // it.
        val bold = TextFormat.wrapSelection("say hi now", 4, 6, TextFormat.Kind.BOLD)
        assertEquals("say **hi** now", bold)
        // Wrapping an already wrapped selection takes the markers off again.
        assertEquals("say hi now", TextFormat.wrapSelection(bold!!, 4, 10, TextFormat.Kind.BOLD))
        assertTrue(TextFormat.hasMarkers(bold))
        assertEquals("say hi now", TextFormat.strip(bold))
        // A quote wrapped in bold is normalised to the quote first, its rest bold.
        assertEquals("> hi\n**there**", TextFormat.normalize("**> hi** there"))
        // A limit of 5 keeps four characters and adds an ellipsis.
        assertEquals("hell…", TextFormat.truncateWire("hello world", 5))
    }

    @Test
    fun text_format_rejects_a_caret_and_leaves_short_text_whole() {
        // An empty selection, where start equals end, and a selection running past the text's end
        // both give null.
        assertNull(TextFormat.wrapSelection("abc", 1, 1, TextFormat.Kind.ITALIC))
        assertNull(TextFormat.wrapSelection("abc", 2, 9, TextFormat.Kind.ITALIC))
        assertFalse(TextFormat.hasMarkers(""))
        // A quote marks each selected line separately.
        assertEquals("> a\n> b", TextFormat.wrapSelection("a\nb", 0, 3, TextFormat.Kind.QUOTE))
        // The raw text is six characters, yet with the limit at 5 it comes back whole; markers
        // don't count toward the length.
        assertEquals("**ok**", TextFormat.truncateWire("**ok**", 5))
    }

    @Test
    fun `UT1 a bold quote on the first line leaves the lines after it, another quote among them, as they were`() {
        val out = androidx.compose.ui.text.AnnotatedString.Builder()
        // onPlain appends each plain run unchanged.
        TextFormat.appendFormatted(out, "**> quote** first\nsecond\n> other\nthird", onPlain = { b, s -> b.append(s) })
        val shown = out.toAnnotatedString()
        assertEquals("quote\nfirst\nsecond\nother\nthird", shown.text)
        val bold = shown.spanStyles.filter { it.item.fontWeight == androidx.compose.ui.text.font.FontWeight.Bold }
        // Of all the lines, only "first" ends up bold.
        assertEquals(listOf("first"), bold.map { shown.text.substring(it.start, it.end) })
    }

    @Test
    fun `UT2 turns emoji tokens and escaped text into display text`() {
        // A ":qe:" token names the qchat-emoji pack, while ":ce:pack/name:" carries its own pack.
        val hits = CustomEmoji.findTokens("hi :qe:smile: and :ce:cats/purr:")
        assertEquals(listOf("qchat-emoji" to "smile", "cats" to "purr"), hits.map { it.pack to it.name })
        // The query string after the emoji URL doesn't stop the URL from mapping back to its
        // token.
        assertEquals(":qa:wave:", CustomEmoji.urlToToken(CustomEmoji.customEmojiUrl("qubi-anim-emoji", "wave") + "?v=2"))
        // In a preview, the unknown token becomes a single emoji character written as a surrogate
        // pair.
        assertEquals("hi \uD83D\uDE42", CustomEmoji.stripForPreview("hi :gg:boss:"))
        // An escaped newline and the spaces after it collapse into one space.
        assertEquals("line one line two", DisplayText.oneLine("line one\\n  line two"))
        assertEquals("a\tb", DisplayText.multiline("a\\tb"))
    }

    @Test
    fun emoji_and_display_text_leave_other_input_alone() {
        assertNull(CustomEmoji.urlToToken(null))
        // A sticker whose pack is not an emoji pack has no token.
        assertNull(CustomEmoji.urlToToken("/uploads/stickers/cats/purr.png"))
        assertFalse(CustomEmoji.hasTokens("plain :text:"))
        // With maxLen 3, "a bc" is cut to "a b".
        assertEquals("a b", DisplayText.oneLine("a bc", maxLen = 3))
        // A trailing backslash with nothing to escape is kept.
        assertEquals("end\\", DisplayText.unescape("end\\"))
    }

    @Test
    fun `UT3 auto-downloads by network and message type`() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Policy bits combine with or; a mobile value of 0 downloads none of the typed media.
        val prefs = DataStoragePrefs(autoDownloadWifi = AutoDownloadPolicy.PHOTOS or AutoDownloadPolicy.AUDIO, autoDownloadMobile = 0)
        useTransport(context, NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals(AutoDownloadPolicy.NetworkKind.WIFI, AutoDownloadPolicy.currentNetwork(context))
        // On Wi-Fi a voice message counts under the AUDIO bit, while a video note isn't covered by
        // these bits.
        assertTrue(AutoDownloadPolicy.shouldAutoDownload(context, prefs, "voice"))
        assertFalse(AutoDownloadPolicy.shouldAutoDownload(context, prefs, "video_note"))
        useTransport(context, NetworkCapabilities.TRANSPORT_CELLULAR)
        assertFalse(AutoDownloadPolicy.shouldAutoDownload(context, prefs, "image"))
        // A type with no setting always downloads.
        assertTrue(AutoDownloadPolicy.shouldAutoDownload(context, prefs, "sticker"))
        // Plain text has no policy bit.
        assertNull(AutoDownloadPolicy.typeBit("text"))
    }

    @Test
    fun `UT4 normalises usernames`() {
        // strip drops a leading @ and surrounding spaces but keeps the case, while key also
        // lowercases.
        assertEquals("Bob_1", UsernameNorm.strip("@Bob_1 "))
        assertEquals("bob_1", UsernameNorm.key("#Bob_1"))
        assertTrue(UsernameNorm.isValidFormat("bob_1"))
        // Two characters are too short, and a hyphen is not an allowed character.
        assertFalse(UsernameNorm.isValidFormat("bo"))
        assertFalse(UsernameNorm.isValidFormat("bob-1"))
        assertNull(UsernameNorm.strip("  "))
        assertNull(UsernameNorm.key(null))
    }

    private fun useTransport(context: Context, transport: Int) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        // The faked capabilities are attached to the active network, which currentNetwork and
        // shouldAutoDownload then read.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
}
