/*
 * Exercises the QPay wallet's client code against StubServer. QpayWalletClient handles check
 * creation, cancellation, activation and balance refresh. QpayViewModel builds the address the
 * wallet page opens. QpayDeepLink carries a requested tab into that address or into a later
 * payload. QpayBalanceStore holds the balance the chip shows. In setup, Mod signs in and sets
 * Ann's wallet to 2.0 USDT, then Ann signs in, so every call here runs as Ann starting from 2.0.
 */
package com.wellalix.app.ui.qpay

import android.net.Uri
import android.os.Looper
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ModQpayBalanceRequest
import com.wellalix.app.di.DataTestComponent
import com.wellalix.stubserver.QpayCheck
import com.wellalix.stubserver.StubServer
import com.wellalix.stubserver.wallet
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The QPay wallet tab's jobs (Q1–Q3) through QpayViewModel and the wallet's balance store against
 * the replacement server, which also serves the wallet's own routes. The wallet page itself is an
 * outside web app: the jobs end at the address the WebView is given.
 */
@RunWith(RobolectricTestRunner::class)
class QpayTest {
    private lateinit var server: StubServer
    private lateinit var graph: DataTestComponent
    private lateinit var api: QchatApi
    private var annId = 0L
    private var bobId = 0L

    @Before
    fun setUp() = runBlocking {
        server = StubServer.start()
        BackendUrl.base = server.baseUrl
        graph = DataTestComponent.create(RuntimeEnvironment.getApplication())
        api = graph.api()
        val auth = graph.authRepository()
        bobId = auth.register("bob@test.example", "secret1", "Bob", "bob").getOrThrow().user.id
        annId = auth.register("ann@test.example", "secret1", "Ann", "ann").getOrThrow().user.id
        val mod = auth.register("mod@test.example", "secret1", "Mod", "mod").getOrThrow().user
        server.makeModerator(mod.id)
        // Runs while Mod, the last user registered, is still signed in. The response is closed
        // straight away, since only the change on the server matters.
        api.moderatorAdjustQpay(annId, ModQpayBalanceRequest(2.0)).close()
        auth.login("ann@test.example", "secret1").getOrThrow()
        // Takes any deep-link payload left by an earlier test, so none is pending when a test
        // starts.
        QpayDeepLink.consumePayload()
        Unit
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls the condition, running the main looper between tries, and fails with "timed out" after
     * 5 s.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The wallet's dashboard as the page would read it with the token from [url]. */
    private fun dashboardWith(url: String): JSONObject {
        // The view model puts the exchanged token into the app_token query parameter, and the
        // wallet page signs in with it.
        val token = Uri.parse(url).getQueryParameter("app_token")!!
        val req = Request.Builder().url("${server.baseUrl}/api/qpay/dashboard").header("Authorization", "Bearer $token").build()
        return OkHttpClient().newCall(req).execute().use { JSONObject(it.body!!.string()) }
    }

    /** Ann's wallet token, fresh for this server (the wallet client keeps one for 25 minutes). */
    private fun freshWalletToken() =
        QpayWalletClient::class.java.getDeclaredField("tokenAtMs").apply { isAccessible = true }.setLong(QpayWalletClient, 0L)

    private fun annUsdt() = server.store.tx { wallet(annId).usdt }

    @Test
    fun `Q6 cancels my check and gets the money back, not someone else's`() = runBlocking {
        freshWalletToken()
        val check = QpayWalletClient.createCheck(api, 1.5, "USDT", "на кофе").getOrThrow()
        // Creating a 1.5 check takes it from Ann's 2.0 at once, which leaves 0.5. Cancelling
        // returns the full 1.5, back to 2.0.
        assertEquals(0.5, annUsdt(), 1e-9)
        assertEquals(1.5, QpayWalletClient.cancelCheck(api, check.code).getOrThrow().amountUsdt, 1e-9)
        assertEquals(2.0, annUsdt(), 1e-9)
        // A check stored under Bob's id must be refused to Ann and stay active.
        server.store.tx { qpayChecks["bobs"] = QpayCheck("bobs", bobId, 1.0, "usdt", "", 72) }
        assertEquals("Forbidden", QpayWalletClient.cancelCheck(api, "bobs").exceptionOrNull()!!.message)
        assertEquals("active", server.store.tx { qpayChecks["bobs"]!!.status })
    }

    @Test
    fun `Q5 an expired check or my own can't be claimed`() = runBlocking {
        freshWalletToken()
        val mine = QpayWalletClient.createCheck(api, 1.0, "USDT").getOrThrow()
        // Ann made this check herself, so activating it is refused by name.
        assertEquals("Cannot activate your own check", QpayWalletClient.activateCheck(api, mine.code).exceptionOrNull()!!.message)
        server.store.tx { qpayChecks["old"] = QpayCheck("old", bobId, 1.0, "usdt", "", 0) }
        Thread.sleep(5)
        assertEquals("Check is expired", QpayWalletClient.activateCheck(api, "old").exceptionOrNull()!!.message)
        // Ann had 2.0, paid 1.0 into her own check, and gains nothing from the refused one.
        assertEquals(1.0, annUsdt(), 1e-9)
        assertEquals(1.0, server.store.tx { wallet(bobId).usdt }, 1e-9) // an expired check's money goes back to its creator
    }

    @Test
    fun `Q1 opens the wallet page signed in with the exchanged app token`() {
        val vm = QpayViewModel(api, graph.tokenStorage())
        // The view model starts loading when it is built. Polling runs the main looper until the
        // address is set.
        until { vm.state.value.embedUrl != null }
        val url = vm.state.value.embedUrl!!
        assertTrue(url, url.startsWith("${server.baseUrl}/qpay/?embed=qchat&app_token="))
        // Calling the wallet's own dashboard route with the token from the address shows Ann's
        // 2.0, which proves the token signs her in.
        assertEquals(2.0, dashboardWith(url).getDouble("balance_usdt"), 1e-9)
    }

    @Test
    fun `Q2 a deep link goes into the wallet address, or to the open page as a payload`() {
        QpayDeepLink.set(tab = "send", amount = "5", peer = "bob", requestOpen = true)
        val vm = QpayViewModel(api, graph.tokenStorage())
        until { vm.state.value.embedUrl != null }
        // A link set before any address exists becomes part of the address: tab, amount and peer
        // as query parameters.
        assertTrue(vm.state.value.embedUrl!!.endsWith("&tab=send&amount=5&qchat_peer=bob"))
        // requestOpen was true, so an open request is pending and gets consumed here.
        assertTrue(QpayDeepLink.consumeOpenRequest())

        QpayDeepLink.set(tab = "scan")
        // Once the page has an address, a new link is not added to it. It arrives as a JSON
        // payload, and deepLinkTick counts each delivery.
        vm.load()
        until { vm.state.value.deepLinkTick == 1 }
        assertEquals("scan", JSONObject(vm.state.value.deepLinkJson!!).getString("tab"))
        assertTrue(!QpayDeepLink.hasPending())
    }

    @Test
    fun `Q3 the wallet balance syncs from the dashboard and from the page's messages`() {
        val ctx = RuntimeEnvironment.getApplication()
        var ok: Boolean? = null
        MainScope().launch { ok = QpayWalletClient.refreshBalance(api, ctx) } // it hands the balance over on the main thread
        until { ok != null }
        assertEquals(2.0, QpayBalanceStore.balance.value!!.balanceUsdt, 1e-9)
        // The chip shows rubles: 190 matches 2.0 USDT at a rate of 95, the rate the page message
        // below sends as well.
        assertEquals("Баланс 190 ₽", QpayBalanceStore.balance.value!!.chipLabel())

        // A balance message from the page updates the store too. At 3.5 USDT and a rate of 95, the
        // ruble balance is 332.5.
        QchatHostBridge(ctx).onQpayMessage("""{"type":"qpay-balance","balanceUsdt":3.5,"rateUsdtRub":95}""")
        until { QpayBalanceStore.balance.value?.balanceUsdt == 3.5 }
        assertEquals(332.5, QpayBalanceStore.balance.value!!.balanceRub, 1e-9)
    }
}
