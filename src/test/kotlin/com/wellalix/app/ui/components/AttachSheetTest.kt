package com.wellalix.app.ui.components

import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The attachment sheet with its tabs (job M2). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1600dp")
class AttachSheetTest {
    @get:Rule
    val compose = createComposeRule()

    private val actions = mutableListOf<AttachAction>()
    private var dismissed = 0
    private val sent = mutableListOf<Triple<List<Uri>, Boolean, String>>()

    @Test
    fun `M2 the sheet's tabs report their actions and close it`() {
        compose.setContent {
            TelegramAttachSheet(
                onDismiss = { dismissed++ },
                onAction = { actions += it },
                onSendUris = { uris, asVideo, caption -> sent += Triple(uris, asVideo, caption) },
            )
        }
        awaitText("Здесь пока пусто")
        // Switching tabs only switches; an action reports itself, then closes the sheet.
        compose.onNodeWithText("QPay").performClick()
        compose.onNodeWithText("Создать чек").performClick()
        compose.onNodeWithText("Ещё").performClick()
        compose.onNodeWithText("Видеосообщение").performClick()
        compose.onNodeWithText("Звёзды").performClick()
        compose.onNodeWithText("Видео").performClick()
        compose.onNodeWithText("Все").performClick()
        assertEquals(
            listOf(AttachAction.QpayCreateCheck, AttachAction.VideoNote, AttachAction.StarsGift, AttachAction.Video),
            actions,
        )
        assertEquals(4, dismissed)
        // Nothing was picked, so nothing is sent.
        assertTrue(sent.isEmpty())
    }

    /** The tab's items load off the main thread: give that thread real time, then settle the UI. */
    private fun awaitText(text: String) {
        repeat(200) {
            compose.waitForIdle()
            if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(25)
        }
        compose.onNodeWithText(text).assertExists()
    }
}
