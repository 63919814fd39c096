/*
 * Opens Ann's private chat with a Qubi user that the stub server creates. It connects Ann's
 * WebSocket first, because Qubi's answers and typing reach the screen that way. It then checks the
 * chosen mode and image size, the star price of an ask, the case where stars run short, and votes
 * on answers, all against server.store. The compose rule runs effects on Dispatchers.Main so the
 * vote's toast has a looper. StarsBalanceStore is shared between tests, so @After closes its
 * sheet.
 */
package com.wellalix.app.ui.chat

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.wellalix.app.ui.stars.StarsBalanceStore
import com.wellalix.stubserver.ledger
import com.wellalix.stubserver.now
import com.wellalix.stubserver.qubi
import com.wellalix.stubserver.starsBalance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Qubi's chat through ChatScreen (CH47): its mode and image size, the stars an ask spends or lacks, and
 * votes on its answers, against the replacement server (where only the test gives the model's answers).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ChatTestApp::class, qualifiers = "w480dp-h1000dp")
class ChatQubiTest : ChatScreenTestBase() {
    /** Effects on the main thread, as in the app: the vote's toast needs its looper. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    override val compose = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)

    /**
     * The stars test opens this sheet; leaving it open would carry into the next test.
     */
    @After
    fun closeStarsSheet() = StarsBalanceStore.setSheetOpen(false)

    /** Ann's chat with Qubi, its mode button shown; Qubi's answers and typing come over Ann's WebSocket. */
    private fun showQubi() {
        // With presence allowed, the hub marks Ann online; the !! fails the test at once if no
        // access token is stored.
        graph.webSocketClient().apply { presenceAllowed = true }.connect(graph.tokenStorage().peekAccessToken()!!)
        // The chat is created only after Ann is online, so nothing the server pushes for it is
        // missed.
        until { server.store.hub.isOnline(annId) }
        val qubiUser = server.store.tx { newUser("qubi@test.example", null, "Qubi НейроМозг", "qubi_gpt").id }
        val chat = runBlocking { graph.chatRepository().createChat(userId = qubiUser).getOrThrow().id }
        show(chat, "Qubi", "private")
        // The "Авто" mode button shows once the Qubi chat has loaded.
        until { compose.onAllNodes(hasContentDescriptionExactly("Авто")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun `CH47 Qubi's mode and the image size chosen in its chat go to the server`() {
        showQubi()
        // This path is expected to store mode "creative" and, after 9:16 is tapped, image size
        // "portrait".
        compose.onNodeWithContentDescription("Авто").performClick()
        compose.onNodeWithContentDescription("Фото").performClick()
        compose.onNodeWithText("9:16").performClick()
        until { server.store.tx { qubi(annId).mode == "creative" && qubi(annId).imageSize == "portrait" } }
    }

    @Test
    fun `CH47 a paid ask shows its price and spends the stars`() {
        // 10 stars in the ledger; the ask costs 2, which leaves 8.
        server.store.tx { ledger(annId, 10, "purchase") }
        // Clears any balance cached by an earlier test, so the 8 awaited at the end comes from
        // this run.
        StarsBalanceStore.set(null)
        showQubi()
        type("Как дела?")
        shows("−2★ · останется 8★")
        // The stars are spent when the ask is made, before any answer exists.
        assertEquals(8, server.store.tx { starsBalance(annId) })
        server.answerQubi(annId, "gpt-5", "Всё хорошо")
        shows("Всё хорошо")
        shows("−2★")
        until { StarsBalanceStore.balance.value == 8L }
    }

    @Test
    fun `CH47 an ask beyond my stars opens the stars sheet`() {
        // With nothing in the ledger the balance is 0, so the ask cannot be paid.
        showQubi()
        type("Как дела?")
        shows("Не хватает звёзд")
        compose.onNodeWithText("Пополнить").performClick()
        shows("Звёзды")
        // The ask is neither stored nor charged: no asks and still 0 stars.
        assertEquals(true to 0, server.store.tx { qubiAsks[annId].isNullOrEmpty() to starsBalance(annId) })
    }

    @Test
    fun `CH47 a vote on Qubi's answer reaches the server`() {
        // A trial that runs one day (86,400 s) from now makes the ask free.
        server.store.tx { qubiTrialUntil = now().plusSeconds(86_400) }
        showQubi()
        type("Привет")
        shows("Бесплатно · пробный период")
        // answerQubi returns the answer's id, and the server keys the vote as "annId:id".
        val answer = server.answerQubi(annId, "claude-sonnet", "Привет!")
        shows("Привет!")
        compose.onNodeWithText("👍").performClick()
        until { server.store.tx { qubiVotes["$annId:$answer"] } == "up" }
    }
}
