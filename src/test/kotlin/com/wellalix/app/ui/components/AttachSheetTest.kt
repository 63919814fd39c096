package com.wellalix.app.ui.components

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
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

    private fun sheet() = compose.setContent {
        TelegramAttachSheet(
            onDismiss = { dismissed++ },
            onAction = { actions += it },
            onSendUris = { uris, asVideo, caption -> sent += Triple(uris, asVideo, caption) },
        )
    }

    @Test
    fun `M2 picks a photo from the gallery tab and sends it with a caption`() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val photo = context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "sea.jpg")
                put(MediaStore.MediaColumns.SIZE, 1000L)
            },
        )!!
        sheet()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("sea.jpg").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("sea.jpg").performClick()
        compose.onNodeWithText("Подпись").performTextInput("  summer ")
        compose.onNodeWithContentDescription("Отправить (1)").performClick()
        assertEquals(listOf(Triple(listOf(photo), false, "summer")), sent)
        assertEquals(1, dismissed)
    }

    @Test
    fun tabs_report_their_actions_and_close_the_sheet() {
        sheet()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Здесь пока пусто").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("QPay").performClick()
        compose.onNodeWithText("Создать чек").performClick()
        compose.onNodeWithText("Ещё").performClick()
        compose.onNodeWithText("Видеосообщение").performClick()
        compose.onNodeWithText("Звёзды").performClick()
        assertEquals(listOf(AttachAction.QpayCreateCheck, AttachAction.VideoNote, AttachAction.StarsGift), actions)
        assertEquals(3, dismissed)
    }
}
