/*
 * Drives Ann's chat with Bob through the stub server's QPay wallet, durak rooms and gifts. Each
 * test seeds state inside server.store.tx and posts Bob's side with bobCall, then opens the screen
 * with show() and taps the labels it shows. It then checks both the text on screen and the
 * server's store. Payment requests, checks and receipts travel as chat messages of type "qpay"
 * whose body QpayMessageParser builds and parses. Because QpayDeepLink and QpayWalletClient are
 * singletons that outlive a test, the @After step drains and resets them.
 */
package com.wellalix.app.ui.chat

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.wellalix.app.data.model.SendMessageRequest
import com.wellalix.app.ui.qpay.QpayDeepLink
import com.wellalix.app.ui.qpay.QpayWalletClient
import com.wellalix.stubserver.QpayCheck
import com.wellalix.stubserver.ledger
import com.wellalix.stubserver.wallet
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Games, gifts and money from the chat (jobs GM3, GS8, Q4, Q5, Q6, Q7) against the replacement server, whose QPay
 * wallet holds the users' USDT: only the test's own calls put money there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ChatTestApp::class)
class ChatMoneyTest : ChatScreenTestBase() {
    @After
    fun clearWallet() {
        // QpayDeepLink is one object for every test in the JVM, so a payload or open request left
        // by the transfer test is drained here; otherwise the next test would find it still
        // pending.
        QpayDeepLink.consumePayload()
        QpayDeepLink.consumeOpenRequest()
        // The wallet client keeps its bearer token for 25 minutes; the next test's server never issued it.
        QpayWalletClient::class.java.getDeclaredField("cachedToken").apply { isAccessible = true }.set(QpayWalletClient, null)
    }

    /** The attach button, the sheet's [tab] chip, then [item] of its list (none for a chip that acts itself). */
    private fun attach(tab: String, item: String? = null) {
        // The attach button opens the sheet, and waiting for "QPay" makes sure the sheet is up
        // before the chip row is searched.
        compose.onNodeWithContentDescription("Вложение").performClick()
        shows("QPay")
        // The chip row is the scrollable node that contains "QPay"; scrolling it to [tab] brings a
        // chip outside the visible width into view so the click lands.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("QPay"))).performScrollToNode(hasText(tab))
        compose.onNodeWithText(tab).performClick()
        // With no item, as for "Звёзды", tapping the chip is the action itself.
        item?.let { shows(it); compose.onNodeWithText(it).performClick() }
    }

    /**
     * Finds the amount field by its "Сумма" text. The Q7 request test types "150,5" with a comma
     * and expects 150.5.
     */
    private fun amount(text: String) = compose.onNode(hasSetTextAction() and hasText("Сумма")).performTextInput(text)

    /**
     * Reads the balance inside a store transaction, so the test sees the server's current value.
     */
    private fun usdt(userId: Long) = server.store.tx { wallet(userId).usdt }

    /** Bob's payment request in the chat, as his app sends it. */
    private fun bobRequests(usdt: Double) = bobCall("POST", "chats/$bobChat/messages", buildJsonObject {
        // Built the same way Bob's app builds it, so the screen renders a request card with an
        // "Оплатить" button.
        put("body", QpayMessageParser.buildRequestBody(usdt, "USDT", "lunch")); put("type", "qpay")
    }.toString())

    /**
     * Cards Ann has sent; mapNotNull drops any qpay body the parser cannot read.
     */
    private fun annsCards() = seen().filter { it.senderId == annId && it.type == "qpay" }.mapNotNull { QpayMessageParser.parse(it.body) }

    @Test
    fun `GM3 the finished durak table's rematch invites the chat again`() {
        // The invite response nests the id under room.roomId.
        val invite = json.parseToJsonElement(bobCall("POST", "games/durak/invite", """{"chatId":$bobChat}""")).jsonObject
        val roomId = invite["room"]!!.jsonObject["roomId"]!!.jsonPrimitive.content
        // Adding Ann and marking the room finished puts the table in the state where its card
        // offers a rematch.
        server.store.tx { durakRooms.getValue(roomId).apply { players += annId; status = "finished" } }
        show()
        shows("Начать")
        compose.onNodeWithText("Начать").performClick()
        shows("Реванш")
        compose.onNodeWithText("Реванш").performClick()
        // Passes only when a new room for the same chat names Ann as the inviter.
        until { server.store.tx { durakRooms.values.any { it.chatId == bobChat && it.inviterId == annId } } }
        until { vm!!.messages.value.any { it.senderId == annId && it.type == "game" } }
    }

    @Test
    fun `GS8 a tap on Bob's gift opens its preview`() {
        bobCall("POST", "gifts/send", """{"toUserId":$annId,"giftKey":"rose"}""")
        show()
        shows("Роза")
        compose.onNodeWithText("Роза").performClick()
        compose.mainClock.advanceTimeBy(500) // the bubble waits out a double tap
        shows("От: Bob")
    }

    @Test
    fun `Q4 pays Bob's payment request with a check from the wallet`() {
        // 10 USDT in the wallet and a 2 USDT request should leave 8 after payment.
        server.store.tx { wallet(annId).usdt = 10.0 }
        bobRequests(2.0)
        show()
        shows("Оплатить")
        compose.onNodeWithText("Оплатить").performClick()
        // Paying shows up as a receipt card from Ann with a non-blank QR code, in the request's
        // amount and currency.
        until { annsCards().any { it.kind == "receipt" && it.amount == 2.0 && it.currency == "USDT" && it.qrc.isNotBlank() } }
        assertEquals(8.0, usdt(annId), 1e-9)
        // the check that paid it (with its cancel button) pushes the request's card up out of view
        until { compose.waitForIdle(); runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Запрос оплачен")) }.isSuccess }
    }

    @Test
    fun `Q4 a request the wallet can't cover is not paid`() {
        // 1 USDT cannot cover the 2 USDT request, so the server must refuse it.
        server.store.tx { wallet(annId).usdt = 1.0 }
        bobRequests(2.0)
        show()
        shows("Оплатить")
        compose.onNodeWithText("Оплатить").performClick()
        shows("Insufficient balance")
        assertEquals(1.0, usdt(annId), 1e-9)
        // A refused payment leaves no card from Ann and no check in the store.
        assertTrue(annsCards().isEmpty() && server.store.tx { qpayChecks.isEmpty() })
    }

    @Test
    fun `Q5 an expired check is refused and the balance stays`() {
        // The check is stored as already expired, so claiming it must fail on the server.
        server.store.tx { qpayChecks["oldcheck"] = QpayCheck("oldcheck", bobId, 3.0, "usdt", "", 1).apply { status = "expired" } }
        bobCall("POST", "chats/$bobChat/messages", buildJsonObject {
            put("body", QpayMessageParser.buildCheckBody(3.0, "USDT", code = "oldcheck")); put("type", "qpay")
        }.toString())
        show()
        shows("Получить")
        compose.onNodeWithText("Получить").performClick()
        shows("Check is expired")
        assertEquals(0.0, usdt(annId), 1e-9)
        // The refusal does not rewrite the card: its status stays "active".
        assertEquals("active", QpayMessageParser.parse(seen().last().body)!!.status)
    }

    @Test
    fun `Q5 a check I already got says so`() {
        // Ann already activated this check, so a second claim is answered with "already received".
        server.store.tx { qpayChecks["gotcheck"] = QpayCheck("gotcheck", bobId, 3.0, "usdt", "", 1).apply { status = "activated"; activatedBy = annId } }
        bobCall("POST", "chats/$bobChat/messages", buildJsonObject {
            put("body", QpayMessageParser.buildCheckBody(3.0, "USDT", code = "gotcheck")); put("type", "qpay")
        }.toString())
        show()
        shows("Получить")
        compose.onNodeWithText("Получить").performClick()
        shows("Чек уже получен")
        // Unlike the expired case, this reply turns the card's status into "claimed".
        assertEquals("claimed", QpayMessageParser.parse(seen().last().body)!!.status)
    }

    @Test
    fun `Q6 cancels my own check and the money goes back to the wallet`() {
        // 6 USDT in the wallet plus Ann's own 4 USDT check; cancelling it should bring the balance
        // to 10.
        server.store.tx { wallet(annId).usdt = 6.0; qpayChecks["mycheck"] = QpayCheck("mycheck", annId, 4.0, "usdt", "", 1) }
        // Sent through Ann's own API, so the card is hers and shows the cancel button.
        runBlocking { graph.api().sendMessage(bobChat, SendMessageRequest(QpayMessageParser.buildCheckBody(4.0, "USDT", code = "mycheck"), "qpay")) }
        show()
        shows("Отменить и вернуть")
        compose.onNodeWithText("Отменить и вернуть").performClick()
        shows("Чек отменён · деньги на балансе")
        shows("Открыть QPay")
        assertEquals(10.0, usdt(annId), 1e-9)
        assertEquals("cancelled", QpayMessageParser.parse(seen().last().body)!!.status)
    }

    @Test
    fun `Q7 requests a payment from the attach sheet`() {
        show()
        attach("QPay", "Запросить оплату")
        // No currency chip is tapped, so the request goes out in RUB.
        amount("150,5")
        compose.onNodeWithText("Отправить").performClick()
        until { annsCards().any { it.kind == "request" && it.amount == 150.5 && it.currency == "RUB" } }
        shows("Запрос оплаты")
    }

    @Test
    fun `Q7 a new check takes its sum from the wallet and goes to the chat`() {
        server.store.tx { wallet(annId).usdt = 10.0 }
        show()
        attach("QPay", "Создать чек")
        amount("4")
        // Picks USDT so the 4 comes out of the wallet: 10 − 4 = 6.
        compose.onNodeWithText("USDT").performClick()
        compose.onNodeWithText("Создать").performClick()
        until { annsCards().any { it.kind == "receipt" && it.amount == 4.0 && it.qrc.isNotBlank() } }
        assertEquals(6.0, usdt(annId), 1e-9)
    }

    @Test
    fun `Q7 a transfer opens the QPay tab for the chat's peer`() {
        show()
        // The transfer payload carries the peer's id, so the test waits until the view model knows
        // Bob.
        until { vm!!.peerUserId.value == bobId }
        attach("QPay", "Перевод")
        until { QpayDeepLink.openTabRequested }
        assertEquals(mapOf("tab" to "transfer", "peer" to bobId.toString()), QpayDeepLink.consumePayload())
    }

    @Test
    fun `Q7 the stars chip opens the stars gift sheet with the balance`() {
        // Credits Ann 100 stars, which the sheet should show as her balance.
        server.store.tx { ledger(annId, 100, "test") }
        show()
        until { vm!!.peerUserId.value == bobId }
        attach("Звёзды")
        // sending from the sheet is StarsTest's (GS4)
        until { compose.onAllNodesWithText("Баланс: 100★").fetchSemanticsNodes().isNotEmpty() }
    }
}
