/*
 * Exercises the stars sheets under Robolectric against a StubServer, with Ann as buyer, Bob as
 * recipient and Mod as a moderator who sets balances. setUp registers all three users and makes
 * Mod a moderator. Because Mod signs up last, the moderator calls in fundAnn run as Mod before Ann
 * logs in. Balances are checked in the server's own store through tx, and also in
 * StarsBalanceStore, a shared holder that setUp resets on each run. Two reflective helpers,
 * webView and returnFromCheckout, find the checkout WebView in its own window and feed its client
 * a return navigation.
 */
package com.wellalix.app.ui.stars

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppLanguage
import com.wellalix.app.data.model.ModQpayBalanceRequest
import com.wellalix.app.data.model.ModStarsBalanceRequest
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.di.DataTestComponent
import com.wellalix.app.ui.i18n.ProvideL10n
import com.wellalix.app.ui.theme.QchatTheme
import com.wellalix.stubserver.StubServer
import com.wellalix.stubserver.starsBalance
import com.wellalix.stubserver.wallet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Stars jobs (GS…) through the stars sheets against the replacement server: Ann buys, gifts and
 * reads her history; Bob receives; Mod sets balances through the moderator endpoints.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StarsTest {
    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private lateinit var api: QchatApi
    private lateinit var ann: UserDto
    private lateinit var bob: UserDto

    @Before
    fun setUp() = runBlocking {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        api = graph.api()
        val auth = graph.authRepository()
        // The order matters: Mod registers last, so the session is still Mod's when fundAnn calls
        // the moderator endpoints.
        bob = auth.register("bob@test.example", "secret1", "Bob", "bob").getOrThrow().user
        ann = auth.register("ann@test.example", "secret1", "Ann", "ann").getOrThrow().user
        val mod = auth.register("mod@test.example", "secret1", "Mod", "mod").getOrThrow().user
        server.makeModerator(mod.id)
        // StarsBalanceStore keeps its state between tests, so its ledger is invalidated before
        // each one.
        StarsBalanceStore.invalidateLedger()
    }

    @After
    fun tearDown() = server.stop()

    /** Mod gives Ann [stars] and [usdt] in QPay, then Ann signs in. */
    private fun fundAnn(stars: Int, usdt: Double = 0.0) = runBlocking {
        // Only the side effect matters here, so the returned responses are closed unread. A zero
        // amount skips the call.
        if (stars != 0) api.moderatorAdjustStars(ann.id, ModStarsBalanceRequest(stars)).close()
        if (usdt != 0.0) api.moderatorAdjustQpay(ann.id, ModQpayBalanceRequest(usdt)).close()
        // Ann logs in last, so every sheet the test then shows acts as her.
        graph.authRepository().login("ann@test.example", "secret1").getOrThrow()
    }

    private fun show(content: @Composable () -> Unit) = compose.setContent { QchatTheme { ProvideL10n(AppLanguage.RU) { content() } } }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // This differs from the settings tests: compose idles first, then the looper clock
            // moves 20 ms so that delayed main-thread tasks can fire.
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // delays on the main thread (the search debounce)
            Thread.sleep(20)
        }
    }

    /**
     * Matches substrings, so "150" also finds it inside a longer balance line.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Reads Ann's balance straight from the server's store, not through the API.
     */
    private fun annStars() = server.store.tx { starsBalance(ann.id) }

    @Test
    fun `GS1 the stars sheet shows the balance from the server`() {
        fundAnn(150)
        var dismissed = false
        show { StarsPremiumSheet(api, onDismiss = { dismissed = true }) }
        until { shown("150") }
        // While the sheet is shown, the shared store flags it as open and holds the balance
        // fetched from the server.
        assertTrue(StarsBalanceStore.sheetOpen.value)
        assertEquals(150L, StarsBalanceStore.balance.value)
        // A dismiss requested through the shared store must reach the sheet's onDismiss.
        StarsBalanceStore.requestDismissSheet()
        until { dismissed }
    }

    @Test
    fun `GS2 buys stars through the checkout page, credited only once the invoice is paid`() {
        fundAnn(0)
        show { StarsPremiumSheet(api, onDismiss = {}) }
        until { shown("500 ★") }
        compose.onNodeWithText("500 ★").performClick()
        compose.onNodeWithText("Картой (Kassly)").performClick()
        compose.onNodeWithText("Оплатить").performClick()
        until { webView() != null }
        val wv = webView()!!
        // Exactly one purchase exists, and its key is the invoice the checkout page was opened
        // for.
        val invoiceId = server.store.tx { purchases.keys.single() }
        assertTrue(shadowOf(wv).lastLoadedUrl.endsWith("/pay/$invoiceId"))
        // Coming back from the page without paying credits nothing.
        returnFromCheckout(wv)
        // The unpaid return must show an error and credit nothing.
        until { shown("Payment not received") }
        assertEquals(0, annStars())
        server.markPaid(invoiceId)
        returnFromCheckout(wv)
        // Once paid, a second return credits 500 stars and closes the checkout window.
        until { annStars() == 500 && webView() == null }
        until { StarsBalanceStore.balance.value == 500L }
    }

    @Test
    fun `GS3 buys a pack with the QPay balance`() {
        fundAnn(0, usdt = 5.0)
        show { StarsPremiumSheet(api, onDismiss = {}) }
        until { shown("500 ★") }
        compose.onNodeWithText("500 ★").performClick()
        compose.onNodeWithText("QPay").performClick()
        compose.onNodeWithText("Оплатить").performClick()
        until { annStars() == 500 }
        // With 5.0 USDT before the purchase and 0.5 after, the 500-star pack took 4.5. The 1e-9
        // delta absorbs floating-point error.
        assertEquals(0.5, server.store.tx { wallet(ann.id).usdt }, 1e-9)
        until { StarsBalanceStore.balance.value == 500L }
    }

    @Test
    fun `GS3 a QPay purchase beyond the wallet balance is refused`() {
        // 0.5 USDT is below the 4.5 the pack costs, so the purchase must be refused.
        fundAnn(0, usdt = 0.5)
        show { StarsPremiumSheet(api, onDismiss = {}) }
        until { shown("500 ★") }
        compose.onNodeWithText("500 ★").performClick()
        compose.onNodeWithText("QPay").performClick()
        compose.onNodeWithText("Оплатить").performClick()
        // The refusal shows up as a toast whose text mentions QPay. Balance and wallet must stay
        // unchanged.
        until { org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.contains("QPay") == true }
        assertEquals(0, annStars())
        assertEquals(0.5, server.store.tx { wallet(ann.id).usdt }, 1e-9)
    }

    @Test
    fun `GS4 gifts stars to a user from the quick gift sheet`() {
        fundAnn(80)
        var done: Pair<Int, Int>? = null
        show { StarsQuickGiftSheet(api, peerId = bob.id, peerName = "Bob", peerUsername = "bob", onDismiss = {}, onDone = { s, b -> done = s to b }) }
        until { shown("Баланс: 80") }
        compose.onNodeWithText("50").performClick()
        // The second matching node is used as the send button.
        compose.onAllNodesWithText("Подарить ★")[1].performClick()
        until { done != null }
        // onDone reports the stars sent and the balance left: 80 − 50 = 30.
        assertEquals(50 to 30, done)
        assertEquals(30, annStars())
        assertEquals(50, server.store.tx { starsBalance(bob.id) })
    }

    @Test
    fun `GS4 finds the recipient by username in the gift sheet`() {
        fundAnn(40)
        var sent: Int? = null
        show { StarsGiftSheet(api, balance = 40, onDismiss = {}, onDone = { sent = it }) }
        // The amount field starts at "10" and is replaced with 25.
        compose.onNode(hasSetTextAction() and hasText("10")).performTextReplacement("25")
        // The first editable field is the recipient search. until then advances time past the
        // search's debounce.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("@bo")
        until { shown("@bob") && compose.onAllNodesWithText("Bob").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Bob").performClick()
        compose.onAllNodesWithText("Подарить ★")[1].performClick()
        until { sent == 25 }
        assertEquals(25, server.store.tx { starsBalance(bob.id) })
    }

    @Test
    fun `GS4 a gift beyond the balance is refused before sending`() {
        fundAnn(30)
        show { StarsQuickGiftSheet(api, peerId = bob.id, peerName = "Bob", onDismiss = {}) }
        until { shown("Баланс: 30") }
        // 40 stars exceeds the balance of 30. The sheet must refuse before any request, leaving
        // both balances unchanged.
        compose.onNode(hasSetTextAction() and hasText("10")).performTextReplacement("40")
        compose.onAllNodesWithText("Подарить ★")[1].performClick()
        until { shown("Не хватает ★") }
        assertEquals(30, annStars())
        assertEquals(0, server.store.tx { starsBalance(bob.id) })
    }

    @Test
    fun `GS6 the history tab lists the ledger and shows an entry's detail`() {
        fundAnn(70)
        // The gift is sent through the API before the sheet opens, so the history holds one
        // gift_sent entry of −20.
        runBlocking { api.starsGift(com.wellalix.app.data.model.StarsGiftRequest(bob.id, 20)) }
        show { StarsPremiumSheet(api, onDismiss = {}) }
        compose.onNodeWithText("История").performClick()
        until { shown("-20 ★ · gift_sent") }
        compose.onNodeWithText("-20 ★ · gift_sent").performClick()
        // The entry's detail shows the balance after the gift: 70 − 20 = 50.
        until { shown("Баланс после: 50 ★") }
    }

    @Test
    fun `GS7 the invite sheet copies the invite link`() {
        fundAnn(0)
        show { StarsPremiumSheet(api, onDismiss = {}) }
        until { shown("Пригласить друзей") }
        compose.onNodeWithText("Пригласить друзей").performClick()
        // The expected link is the invite link, or the app link when the invite link is blank.
        val link = runBlocking { api.getInviteStatus() }.let { it.inviteLink.ifBlank { it.appLink } }
        until { shown(link) }
        compose.onNodeWithText("Копировать").performClick()
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, cm.primaryClip!!.getItemAt(0).text.toString())
    }

    /** The checkout WebView, looked up among the windows' views (the dialog is its own window). */
    private fun webView(): WebView? {
        // WindowManagerGlobal keeps, in its private mViews list, the root view of every window.
        // The compose tree cannot see a view inside the checkout dialog's window, so this reads
        // that list by reflection.
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val inst = wmg.getMethod("getInstance").invoke(null)
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(inst) as List<*>
        // A depth-first search that returns the first WebView found under v, or null.
        fun find(v: View?): WebView? = when (v) {
            is WebView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return views.firstNotNullOfOrNull { find(it as View) }
    }

    /** The checkout page sends the browser to its return address. */
    private fun returnFromCheckout(wv: WebView) {
        // A GET request for the main frame, made by hand, standing in for the checkout page
        // sending the browser back to the return address.
        val req = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://pay.example/kassly-gate/return?ok=1")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Calls the WebViewClient that the sheet installed, which the shadow has recorded, on the
        // UI thread. The sheet's return handling then runs as if the page had navigated there.
        compose.runOnUiThread { shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, req) }
    }
}
