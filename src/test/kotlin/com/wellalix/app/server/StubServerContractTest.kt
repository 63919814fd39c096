/*
 * Checks the StubServer against the app's own client code. Each test creates users through `user`,
 * which registers and logs in an `App` holding a token and a Retrofit QchatApi. Socket opens the
 * WebSocket and queues the frames it decodes, and `next` finds the next frame of a given type.
 * HTTP errors are captured by `status` as HttpException. Routes outside QchatApi are called
 * through `raw`. A fresh server is started before each test and stopped after it. The shared
 * OkHttpClient's threads and pooled connections are released first.
 */
package com.wellalix.app.server

import com.wellalix.app.data.api.ApiErrorInterceptor
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.AddMembersRequest
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.ContactSyncRequest
import com.wellalix.app.data.model.CreateChatRequest
import com.wellalix.app.data.model.CreateFolderRequest
import com.wellalix.app.data.model.CreateMessageCommentRequest
import com.wellalix.app.data.model.DeleteChatRequest
import com.wellalix.app.data.model.DeviceTokenRequest
import com.wellalix.app.data.model.EditMessageRequest
import com.wellalix.app.data.model.ForgotPasswordRequest
import com.wellalix.app.data.model.ForwardMessageRequest
import com.wellalix.app.data.model.InviteClaimRequest
import com.wellalix.app.data.model.JoinByTokenRequest
import com.wellalix.app.data.model.LoginRequest
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.MuteChatRequest
import com.wellalix.app.data.model.PinMessageRequest
import com.wellalix.app.data.model.RefreshRequest
import com.wellalix.app.data.model.RegisterRequest
import com.wellalix.app.data.model.ResetPasswordRequest
import com.wellalix.app.data.model.RevokeSessionRequest
import com.wellalix.app.data.model.SendCodeRequest
import com.wellalix.app.data.model.SendMessageRequest
import com.wellalix.app.data.model.SetChannelSlugRequest
import com.wellalix.app.data.model.SetPinnedRequest
import com.wellalix.app.data.model.SetReactionRequest
import com.wellalix.app.data.model.SetRoleRequest
import com.wellalix.app.data.model.TotpCodeRequest
import com.wellalix.app.data.model.TypingEvent
import com.wellalix.app.data.model.UpdateFolderRequest
import com.wellalix.app.data.model.UpdateGroupRequest
import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.data.model.VerifyCodeRequest
import com.wellalix.app.data.model.VotePollRequest
import com.wellalix.app.data.model.CosmeticShopBuyRequest
import com.wellalix.app.data.model.CreateFavoriteRequest
import com.wellalix.app.data.model.CreateGalleryCommentRequest
import com.wellalix.app.data.model.CreateStatusCommentRequest
import com.wellalix.app.data.model.CreateStatusRequest
import com.wellalix.app.data.model.ClipToStatusRequest
import com.wellalix.app.data.model.GiftPinnedBatchRequest
import com.wellalix.app.data.model.PinFavoriteRequest
import com.wellalix.app.data.model.PinGiftRequest
import com.wellalix.app.data.model.ProfileMusicUploadSessionRequest
import com.wellalix.app.data.model.ProfileShowcaseBlockDto
import com.wellalix.app.data.model.ProfileStyleBatchRequest
import com.wellalix.app.data.model.SendGiftRequest
import com.wellalix.app.data.model.StarsGiftRequest
import com.wellalix.app.data.model.StarsKasslyCompleteRequest
import com.wellalix.app.data.model.StarsKasslyPurchaseRequest
import com.wellalix.app.data.model.StatusDto
import com.wellalix.app.data.model.StatusReplyRequest
import com.wellalix.app.data.model.UpdateFavoriteRequest
import com.wellalix.app.data.model.UpdateGalleryPrivacyRequest
import com.wellalix.app.data.model.UpdateProfileShowcaseRequest
import com.wellalix.app.data.model.UpdateProfileStyleRequest
import com.wellalix.app.data.model.CallDto
import com.wellalix.app.data.model.CallIceDto
import com.wellalix.app.data.model.CallIceRequest
import com.wellalix.app.data.model.CallSdpDto
import com.wellalix.app.data.model.CallSdpRequest
import com.wellalix.app.data.model.CallSignalRequest
import com.wellalix.app.data.model.CreateGroupCallRequest
import com.wellalix.app.data.model.DurakActionRequest
import com.wellalix.app.data.model.DurakInviteRequest
import com.wellalix.app.data.model.GroupCallSignalRequest
import com.wellalix.app.data.model.StartCallRequest
import com.wellalix.app.data.model.parseDurakState
import com.wellalix.stubserver.Card
import com.wellalix.app.data.model.AnnouncementAckRequest
import com.wellalix.app.data.model.AnnouncementDto
import com.wellalix.app.data.model.AnnouncementReplyRequest
import com.wellalix.app.data.model.GifIngestRequest
import com.wellalix.app.data.model.ModAnnounceRequest
import com.wellalix.app.data.model.ModQpayBalanceRequest
import com.wellalix.app.data.model.ModReportDto
import com.wellalix.app.data.model.ModResolveReportRequest
import com.wellalix.app.data.model.ModSanctionRequest
import com.wellalix.app.data.model.ModStarsBalanceRequest
import com.wellalix.app.data.model.QpayStatusSyncRequest
import com.wellalix.app.data.model.QubiModeRequest
import com.wellalix.app.data.model.ReportRequest
import com.wellalix.app.data.model.UpsertPublicKeyRequest
import com.wellalix.app.data.model.ClipsRubricInfo
import com.wellalix.app.data.model.YmPollRequest
import com.wellalix.stubserver.Article
import com.wellalix.stubserver.FeedClip
import com.wellalix.stubserver.StubServer
import com.wellalix.stubserver.WeatherReading
import com.wellalix.stubserver.YmPlaylist
import com.wellalix.stubserver.YmTrack
import com.wellalix.stubserver.YtComment
import com.wellalix.stubserver.YtVideo
import com.wellalix.stubserver.wallet
import com.wellalix.stubserver.Totp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The replacement server against the app's own client side: QchatApi through Retrofit with the
 * kotlinx-serialization converter and ApiErrorInterceptor, the DTOs of data/model, and an OkHttp
 * WebSocket decoded the way data/ws/WebSocketClient decodes it. Under Robolectric: run on the plain
 * JVM, OkHttp picks up android-all's Conscrypt, whose failed init breaks the Robolectric tests after it.
 */
@RunWith(RobolectricTestRunner::class)
class StubServerContractTest {
    private lateinit var server: StubServer
    /**
     * Every App client and Socket is derived from this one client, so they share its dispatcher
     * and connection pool, which stop() shuts down.
     */
    private val http = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
    /**
     * Used for the Retrofit converter and for bodies read by `raw` and the moderator tests.
     * Unknown keys are skipped, and nulls are left out of requests.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }
    /**
     * Only frames from the WebSocket are decoded with this lenient instance.
     */
    internal val wsJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /** One signed-in app: its token and QchatApi as the app builds it. */
    inner class App {
        /**
         * The interceptor reads this on every request, so assigning a new token changes the
         * following calls. The auth test does this with `late` and `ann`.
         */
        var token: String? = null
        var refresh: String? = null
        var id = 0L
        /**
         * The Bearer header is added first, and only while a token is set. ApiErrorInterceptor
         * runs after it on every response.
         */
        private val client = http.newBuilder()
            .addInterceptor { c -> c.proceed(c.request().newBuilder().apply { token?.let { header("Authorization", "Bearer $it") } }.build()) }
            .addInterceptor(ApiErrorInterceptor())
            .build()
        /**
         * The trailing slash is needed because Retrofit rejects a base URL without one.
         */
        val api: QchatApi = Retrofit.Builder().baseUrl(server.baseUrl + "/").client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType())).build()
            .create(QchatApi::class.java)

        /**
         * Stores the tokens and the user id from the response, then returns the same App so calls
         * can be chained, as in user().
         */
        fun login(email: String, password: String = "secret1", device: String = "Pixel") = runBlocking {
            val r = api.login(LoginRequest(email, password, device, "P8 · Android 14", "android"))
            token = r.accessToken; refresh = r.refreshToken; id = r.user.id
            this@App
        }

        /** An open socket, registered by the server. */
        fun socket() = Socket(token!!).also {
            assertTrue(it.opened.await(5, TimeUnit.SECONDS))
            val end = System.currentTimeMillis() + 5_000
            while (!server.store.hub.isOnline(id) && System.currentTimeMillis() < end) Thread.sleep(10)
        }
    }

    private fun user(name: String): App {
        val app = App()
        // The display name is the name with its first letter capitalised. For example, "bob"
        // becomes "Bob", which the forward check expects as "Ala".
        runBlocking { app.api.register(RegisterRequest("$name@test.example", "secret1", name.replaceFirstChar { it.uppercase() }, name)) }
        // Logging in after registering gives each user() account two sessions, which the sessions
        // test counts.
        return app.login("$name@test.example")
    }

    /**
     * Each text frame is parsed into a JsonObject and queued. Closing is recorded as "code
     * reason", or as "failure" plus the HTTP status when the handshake fails.
     */
    inner class Socket(token: String) : WebSocketListener() {
        val frames = LinkedBlockingQueue<JsonObject>()
        val closed = LinkedBlockingQueue<String>()
        val opened = CountDownLatch(1)
        /**
         * Declared after the queues and the latch because `this` is handed to OkHttp during
         * construction. Callbacks may run before the constructor ends, so those fields must
         * already exist.
         */
        val ws: WebSocket = http.newWebSocket(Request.Builder().url("ws://127.0.0.1:${server.port}/ws?token=$token").build(), this)
        override fun onOpen(webSocket: WebSocket, response: Response) { opened.countDown() }
        override fun onMessage(webSocket: WebSocket, text: String) { frames.put(wsJson.parseToJsonElement(text).jsonObject) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closed.put("$code $reason") }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { closed.put("failure ${response?.code}") }

        /** The next frame of [type], skipping others. */
        fun next(type: String): JsonObject {
            val end = System.currentTimeMillis() + 5_000
            while (true) {
                val f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("no $type frame")
                if (f["type"]!!.jsonPrimitive.content == type) return f["payload"]!!.jsonObject
            }
        }
        /**
         * Decodes the payload of the next frame of `type` as T with the WebSocket Json settings.
         */
        internal inline fun <reified T> nextAs(type: String): T = wsJson.decodeFromJsonElement(next(type))
    }

    /**
     * Runs the call and requires that it failed with retrofit's HttpException, then returns it so
     * the caller can check the code or the body.
     */
    private fun status(block: suspend () -> Unit): HttpException {
        val e = runCatching { runBlocking { block() } }.exceptionOrNull()
        assertTrue("expected an HTTP error, got $e", e is HttpException)
        return e as HttpException
    }

    private fun body(e: HttpException) = e.response()!!.errorBody()!!.string()

    @Before fun start() { server = StubServer.start() }

    /**
     * The executor is shut down and the pooled connections are evicted before the server stops.
     */
    @After fun stop() {
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
        server.stop()
    }

    @Test
    fun `auth - register, login, 2FA, refresh, email code, password reset, logout`() = runBlocking<Unit> {
        val anon = App()
        val reg = anon.api.register(RegisterRequest("ann@test.example", "secret1", "Ann", "ann"))
        assertTrue(reg.isNewUser)
        // Registering the same email a second time gives 409.
        assertEquals(409, status { anon.api.register(RegisterRequest("ann@test.example", "secret1", "Ann")) }.code())
        assertEquals(401, status { anon.api.login(LoginRequest("ann@test.example", "wrong")) }.code())

        val ann = App().login("ann@test.example")
        val setup = ann.api.setupTotp()
        assertTrue(setup.otpauthUri.startsWith("otpauth://totp/") && setup.otpauthUri.contains(setup.secret))
        // Worked example: the current code plus 500000, modulo one million, padded to six digits,
        // can never equal the current code. So 123456 becomes 623456 and 700000 becomes 200000.
        val wrong = "%06d".format((Totp.code(setup.secret).toInt() + 500_000) % 1_000_000)
        assertEquals(400, status { ann.api.enableTotp(TotpCodeRequest(wrong)) }.code())
        assertTrue(ann.api.enableTotp(TotpCodeRequest(Totp.code(setup.secret))).ok)
        assertTrue(ann.api.getMe().totpEnabled)
        // With 2FA on, a login without a code fails with 403 and the marker in the body, which the
        // app can check for.
        val need2fa = status { anon.api.login(LoginRequest("ann@test.example", "secret1")) }
        assertEquals(403, need2fa.code())
        assertTrue(body(need2fa).contains("2FA_REQUIRED"))
        val withCode = anon.api.login(LoginRequest("ann@test.example", "secret1", totpCode = Totp.code(setup.secret)))
        assertEquals(reg.user.id, withCode.user.id)

        // Refresh rotates both tokens; the old refresh token is dead and the client says so in its words.
        val renewed = anon.api.refresh(RefreshRequest(withCode.refreshToken))
        assertFalse(renewed.accessToken == withCode.accessToken)
        val dead = status { anon.api.refresh(RefreshRequest(withCode.refreshToken)) }
        assertEquals(401, dead.code())
        assertEquals("Сессия истекла. Войдите снова", ApiErrors.message(dead))
        // An expired access token gets 401 until the app refreshes it.
        server.store.accessTtlSeconds = 0
        val late = App()
        val stale = anon.api.login(LoginRequest("ann@test.example", "secret1", totpCode = Totp.code(setup.secret)))
        server.store.accessTtlSeconds = 3600
        Thread.sleep(5)
        late.token = stale.accessToken
        assertEquals(401, status { late.api.getMe() }.code())
        // The stale login's refresh token still works even though its access token has expired.
        late.token = anon.api.refresh(RefreshRequest(stale.refreshToken)).accessToken
        assertEquals(reg.user.id, late.api.getMe().id)

        // Email code: sign-up by a code read from the mail stand-in.
        assertTrue(anon.api.sendCode(SendCodeRequest("otp@test.example", "email")).ok)
        val code = server.lastMailedCode("otp@test.example")!!
        assertEquals("Неверный или просроченный код",
            ApiErrors.message(status { anon.api.verifyCode(VerifyCodeRequest("otp@test.example", "email", "x$code")) }))
        // The name and username given here create a new account for that email.
        val otp = anon.api.verifyCode(VerifyCodeRequest("otp@test.example", "email", code, "Otto", "otto"))
        assertTrue(otp.isNewUser)
        assertEquals("otto", otp.user.username)

        // Forgot / reset password, then the new one works and old sessions are over.
        assertTrue(anon.api.forgotPassword(ForgotPasswordRequest("ann@test.example")).ok)
        val reset = server.lastMailedCode("ann@test.example")!!
        assertTrue(anon.api.resetPassword(ResetPasswordRequest("ann@test.example", reset, "newpass1")).ok)
        // Resetting the password ends Ann's existing session.
        assertEquals(401, status { ann.api.getMe() }.code())
        // 2FA is still on, so the new password also needs a code. Disabling 2FA needs a code too.
        ann.token = anon.api.login(LoginRequest("ann@test.example", "newpass1", totpCode = Totp.code(setup.secret))).accessToken
        assertTrue(ann.api.disableTotp(TotpCodeRequest(Totp.code(setup.secret))).ok)

        // Logout: the app removes its push token, and the session ends.
        ann.api.registerDeviceToken(DeviceTokenRequest("fcm-1"))
        ann.api.removeDeviceToken(DeviceTokenRequest("fcm-1"))
        assertEquals(401, status { ann.api.getMe() }.code())
    }

    @Test
    fun `sessions - list with current, revoke pushes session_revoked, end others`() = runBlocking<Unit> {
        val phone = user("sam")
        val tablet = App().login("sam@test.example", device = "Tablet")
        val laptop = App().login("sam@test.example", device = "Laptop")
        val sessions = phone.api.getSessions()
        assertEquals(4, sessions.size) // register + three logins
        assertEquals(1, sessions.count { it.current })
        // Each App sees its own session as current, which is how the tablet's session key is
        // found.
        val tabletSession = tablet.api.getSessions().first { it.current }
        assertEquals("Tablet", tabletSession.deviceName)

        val sock = tablet.socket()
        // The phone revokes the tablet's session by its key.
        assertEquals(true, phone.api.revokeSession(RevokeSessionRequest(tabletSession.sessionKey()))["ok"])
        assertEquals("session_revoked", sock.next("session_revoked")["reason"]!!.jsonPrimitive.content)
        // The server closes the tablet's socket with code 4001 after the revoke frame.
        assertTrue(sock.closed.poll(5, TimeUnit.SECONDS)!!.startsWith("4001"))
        assertEquals(401, status { tablet.api.getMe() }.code())

        assertTrue(phone.api.terminateOtherSessions().ok)
        assertEquals(401, status { laptop.api.getMe() }.code())
        // Only the phone's session is left. The session made at registration ends too.
        assertEquals(1, phone.api.getSessions().size)
    }

    @Test
    fun `users - profile privacy, search, contact sync, blocking, invites`() = runBlocking<Unit> {
        val amy = user("amy"); val bob = user("bob")
        // Bob shows his phone to contacts only and his bio to nobody.
        bob.api.updateProfile(UpdateProfileRequest(phone = "+7 900 111-22-33", bio = "hi", whoSeesPhone = "contacts", whoSeesBio = "nobody"))
        // "friends" is not an accepted value for whoSeesOnline, so the update fails with 400.
        assertEquals(400, status { bob.api.updateProfile(UpdateProfileRequest(whoSeesOnline = "friends")) }.code())
        // Taking a username that already belongs to someone else gives 409.
        assertEquals(409, status { amy.api.updateProfile(UpdateProfileRequest(username = "bob")) }.code())

        var seen = amy.api.getUser(bob.id)
        // Amy is not Bob's contact yet, so his phone and email are hidden and his bio reads as
        // empty.
        assertNull(seen.phone); assertEquals("", seen.bio); assertNull(seen.email)
        assertEquals("+7 900 111-22-33", bob.api.getMe().phone)
        assertEquals(listOf(bob.id), amy.api.searchUsers("bo").map { it.id })

        // Contacts: amy's phone book has bob; bob counts amy as a contact once they share a chat.
        val sync = amy.api.syncContacts(ContactSyncRequest(listOf("89001112233", "+1 555 000")))
        assertEquals(listOf(bob.id), sync.matches.map { it.user.id })
        assertEquals(listOf(bob.id), amy.api.getContacts().map { it.id })
        val chat = bob.api.createChat(CreateChatRequest(userId = amy.id)).id
        seen = amy.api.getUser(bob.id)
        // Amy had synced Bob before, yet his phone was null at the earlier check. It shows only
        // now that they share a chat.
        assertEquals("+7 900 111-22-33", seen.phone)

        bob.api.updateProfile(UpdateProfileRequest(whoCanSearchMe = "nobody"))
        assertTrue(amy.api.searchUsers("bo").isEmpty())

        // Blocking: bob can't write to amy, and amy lists him.
        amy.api.blockUser(bob.id)
        assertEquals(listOf(bob.id), amy.api.getBlockedUsers().map { it.id })
        // While Amy blocks Bob, his message to their chat is refused with 403. After the unblock
        // the same send succeeds.
        assertEquals(403, status { bob.api.sendMessage(chat, SendMessageRequest("hello")) }.code())
        amy.api.unblockUser(bob.id)
        bob.api.sendMessage(chat, SendMessageRequest("hello"))

        // Invites: one claimed invite unlocks entertainment for the inviter.
        val invite = bob.api.getInviteStatus()
        assertFalse(invite.entertainmentUnlocked)
        val cat = user("cat")
        assertTrue(cat.api.claimInvite(InviteClaimRequest(invite.inviteCode)).ok)
        // One invite code can be claimed only once by the same user.
        assertEquals(409, status { cat.api.claimInvite(InviteClaimRequest(invite.inviteCode)) }.code())
        val after = bob.api.getInviteStatus()
        assertEquals(1, after.invitedCount)
        assertTrue(after.entertainmentUnlocked)
        assertEquals(listOf(cat.id), after.invitees.map { it.userId })
        // Bob has 100 stars, and the test grants him none itself.
        assertEquals(100, bob.api.getStarsMe().balance)
        assertEquals("Пользователь не найден", ApiErrors.message(status { amy.api.getUser(999_999) }))
    }

    @Test
    fun `chats - groups, roles, channels by slug and invite, folders, pins and mutes`() = runBlocking<Unit> {
        val own = user("own"); val adm = user("adm"); val mem = user("mem"); val new = user("new")
        assertEquals("Нельзя написать самому себе",
            ApiErrors.message(status { own.api.createChat(CreateChatRequest(userId = own.id)) }))
        // The owner plus the two listed members gives 3.
        val g = own.api.createChat(CreateChatRequest(type = "group", title = "Team", memberIds = listOf(adm.id, mem.id)))
        assertEquals("owner", g.myRole)
        assertEquals(3, g.memberCount)
        // As a plain member, adm cannot add people. After promotion to admin, the same call
        // succeeds and gives 4 members.
        assertEquals(403, status { adm.api.addMembers(g.id, AddMembersRequest(listOf(new.id))) }.code())
        own.api.setMemberRole(g.id, adm.id, SetRoleRequest("admin"))
        assertEquals(4, adm.api.addMembers(g.id, AddMembersRequest(listOf(new.id))).memberCount)
        adm.api.removeMember(g.id, mem.id)
        // A removed member gets 404 for the chat, as if it did not exist.
        assertEquals(404, status { mem.api.getChat(g.id) }.code())
        assertEquals("Crew", adm.api.updateGroup(g.id, UpdateGroupRequest(title = "Crew")).title)
        new.api.leaveChat(g.id)
        // The set left is mem removed by adm plus new having left, so only own and adm remain.
        assertEquals(setOf(own.id, adm.id), own.api.getChat(g.id).members.map { it.id }.toSet())
        assertEquals("admin", own.api.getChat(g.id).members.first { it.id == adm.id }.role)

        // Channels: found by slug and by invite token; only admins post.
        val ch = own.api.createChat(CreateChatRequest(type = "channel", title = "News", slug = "news_ch", description = "d"))
        // "NEWS_CH" clashes with "news_ch", so slugs are compared without case.
        assertEquals(409, status { adm.api.createChat(CreateChatRequest(type = "channel", title = "X", slug = "NEWS_CH")) }.code())
        assertFalse(mem.api.getChannelBySlug("news_ch").isMember)
        // A channel can be joined by its slug written with an @.
        assertTrue(mem.api.joinChannel(JoinByTokenRequest("@news_ch")).members.any { it.id == mem.id })
        assertEquals(403, status { mem.api.sendMessage(ch.id, SendMessageRequest("hi")) }.code())
        // The invite token is the part of the invite link after the last '/'.
        val oldToken = ch.inviteLink!!.substringAfterLast('/')
        val rotated = own.api.rotateInviteToken(ch.id)
        assertEquals(ch.id, new.api.getChannelByInviteToken(rotated.token).id)
        // Rotating the token makes the old one unknown (404). The new one works both as a bare
        // token and as a full link.
        assertEquals(404, status { new.api.getChannelByInviteToken(oldToken) }.code())
        assertEquals(ch.id, new.api.joinChannel(JoinByTokenRequest(rotated.inviteLink!!)).id)
        assertEquals("news2", own.api.setChannelSlug(ch.id, SetChannelSlugRequest("news2")).slug)

        // Per-user pin, mute; folders keep only the user's chats.
        own.api.setChatPinned(ch.id, SetPinnedRequest(true))
        own.api.muteChat(g.id, MuteChatRequest(60))
        val list = own.api.getChats()
        // The pinned channel comes first in the chat list.
        assertEquals(ch.id, list.first().id)
        assertNotNull(list.first { it.id == g.id }.mutedUntil)
        val f = own.api.createFolder(CreateFolderRequest("Work", listOf(g.id, ch.id, 424242)))
        // Chat id 424242 is not one of own's chats, so the folder keeps only the two real ones.
        assertEquals(listOf(g.id, ch.id), f.chatIds)
        own.api.updateFolder(f.id, UpdateFolderRequest(chatIds = listOf(g.id)))
        assertEquals(listOf(g.id), own.api.getFolders().single().chatIds)
        own.api.deleteFolder(f.id)
        assertTrue(own.api.getFolders().isEmpty())

        own.api.deleteChat(g.id, DeleteChatRequest(forEveryone = true))
        assertEquals(404, status { adm.api.getChat(g.id) }.code())
        val support = mem.api.getSupportChat()
        // Asking twice gives the same support chat, so it is created only once per user.
        assertEquals(support.id, mem.api.getSupportChat().id)
    }

    @Test
    fun `messages - send once, reply, edit, react, read, poll, view-once, scheduled, forward, pin, search, comments`() = runBlocking<Unit> {
        val al = user("ala"); val bo = user("bor")
        val chat = al.api.createChat(CreateChatRequest(userId = bo.id))
        val m1 = al.api.sendMessage(chat.id, SendMessageRequest("hello there", clientMsgId = "c1"))
        // The same clientMsgId returns the first message instead of creating a second one.
        assertEquals(m1.id, al.api.sendMessage(chat.id, SendMessageRequest("hello there", clientMsgId = "c1")).id)
        val reply = bo.api.sendMessage(chat.id, SendMessageRequest("hi", replyToId = m1.id))
        assertEquals(al.id, reply.replyToSenderId)
        // Only Ala's message counts as unread for Bor, because his reply is his own.
        assertEquals(1, bo.api.getChat(chat.id).unreadCount)
        // Only the sender may edit a message.
        assertEquals(403, status { bo.api.editMessage(chat.id, m1.id, EditMessageRequest("x")) }.code())
        assertNotNull(al.api.editMessage(chat.id, m1.id, EditMessageRequest("hello, edited")).editedAt)
        val reacted = bo.api.reactMessage(chat.id, m1.id, SetReactionRequest("👍")).reactions.single()
        assertTrue(reacted.reactedByMe && reacted.count == 1)
        // Sending the same emoji again removes the reaction.
        assertTrue(bo.api.reactMessage(chat.id, m1.id, SetReactionRequest("👍")).reactions.isEmpty())

        bo.api.markRead(chat.id, mapOf("messageId" to m1.id))
        val read = al.api.getMessages(chat.id).first { it.id == m1.id }
        assertTrue(read.isRead); assertEquals(1, read.readCount)
        assertEquals(listOf(bo.id), al.api.getMessageReaders(chat.id, m1.id).map { it.id })
        assertEquals(0, bo.api.getChat(chat.id).unreadCount)

        // A poll's body is JSON with a question "q" and options "o", each holding its text "t" and
        // voter ids "v". Voting for index 1 puts Bor's id into the "no" option.
        val poll = al.api.sendMessage(chat.id, SendMessageRequest("""{"q":"Tea?","o":[{"t":"yes","v":[]},{"t":"no","v":[]}]}""", type = "poll"))
        val voted = bo.api.votePoll(chat.id, poll.id, VotePollRequest(1))
        assertTrue(voted.body.contains(""""t":"no","v":[${bo.id}]"""))

        val secret = al.api.sendMessage(chat.id, SendMessageRequest("", type = "image", mediaUrl = "/uploads/chat/p.jpg", isViewOnce = true))
        // A view-once media URL is hidden from the recipient until it is opened. A second open
        // gives 410, and the sender sees that it was opened.
        assertNull(bo.api.getMessages(chat.id).first { it.id == secret.id }.mediaUrl)
        assertEquals("/uploads/chat/p.jpg", bo.api.openViewOnce(chat.id, secret.id).mediaUrl)
        assertEquals(410, status { bo.api.openViewOnce(chat.id, secret.id) }.code())
        assertEquals(true, al.api.getMessages(chat.id).first { it.id == secret.id }.viewOnceOpened)

        // A message scheduled 1 s ahead is hidden from the recipient until it is due. After the 2
        // s sleep it shows with scheduledAt cleared.
        val later = al.api.sendMessage(chat.id, SendMessageRequest("later", scheduledAt = Instant.now().plusSeconds(1).toString()))
        assertNotNull(later.scheduledAt)
        assertTrue(bo.api.getMessages(chat.id).none { it.id == later.id })
        Thread.sleep(2_000)
        assertNull(bo.api.getMessages(chat.id).first { it.id == later.id }.scheduledAt)

        val group = bo.api.createChat(CreateChatRequest(type = "group", title = "G", memberIds = listOf(al.id)))
        // The forward carries the original sender's id and display name unless hideForwardHeader
        // is set.
        val fwd = bo.api.forwardMessage(chat.id, ForwardMessageRequest(group.id, m1.id))
        assertEquals(al.id, fwd.forwardedFromId); assertEquals("Ala", fwd.forwardedFromName)
        assertNull(bo.api.forwardMessage(chat.id, ForwardMessageRequest(group.id, m1.id, hideForwardHeader = true)).forwardedFromId)

        assertEquals(m1.id, bo.api.pinMessage(chat.id, PinMessageRequest(m1.id)).pinnedMessageId)
        assertEquals(m1.id, al.api.getChat(chat.id).pinnedMessage?.id)
        // Search ignores case: "EDITED" finds "hello, edited".
        val found = al.api.searchMessages("EDITED")
        assertTrue(found.any { it.id == m1.id } && found.all { it.body.contains("edited") })

        // Deleting with forEveryone = false hides the message only for Ala, so Bor still sees it
        // until he deletes it himself.
        assertEquals(true, al.api.deleteMessage(chat.id, reply.id, forEveryone = false)["ok"])
        assertTrue(al.api.getMessages(chat.id).none { it.id == reply.id })
        assertTrue(bo.api.getMessages(chat.id).any { it.id == reply.id })
        bo.api.deleteMessage(chat.id, reply.id)
        assertTrue(bo.api.getMessages(chat.id).none { it.id == reply.id })

        // Comments under a channel post.
        val ch = al.api.createChat(CreateChatRequest(type = "channel", title = "C"))
        bo.api.joinChannel(JoinByTokenRequest(ch.inviteLink!!))
        val post = al.api.sendMessage(ch.id, SendMessageRequest("post"))
        val c1 = bo.api.addMessageComment(ch.id, post.id, CreateMessageCommentRequest("nice"))
        val c2 = al.api.addMessageComment(ch.id, post.id, CreateMessageCommentRequest("thanks", replyToId = c1.id))
        // A comment made as a reply carries the body of the comment it answers.
        assertEquals("nice", c2.replyTo?.body)
        assertEquals(listOf(c1.id, c2.id), bo.api.getMessageComments(ch.id, post.id).map { it.id })
        // Previews are asked for by a string of post ids. Here that is one id, with two comments.
        val preview = al.api.getMessageCommentPreviews(ch.id, "${post.id}").items.single()
        assertEquals(2, preview.commentCount)
        // Bor may not delete Ala's comment.
        assertEquals(403, status { bo.api.deleteMessageComment(c2.id) }.code())
        al.api.deleteMessageComment(c2.id)
        assertEquals(1, bo.api.getMessageComments(ch.id, post.id).size)
    }

    @Test
    fun `media - multipart upload and Range reads under uploads`() = runBlocking<Unit> {
        val up = user("upl")
        // 1000 bytes with the pattern index mod 251, so any slice can be checked against
        // copyOfRange.
        val bytes = ByteArray(1000) { (it % 251).toByte() }
        val part = MultipartBody.Part.createFormData("file", "clip.mp4", bytes.toRequestBody("video/mp4".toMediaType()))
        // Width and height travel as separate text parts next to the file.
        val res = up.api.uploadChatMedia(part, width = "640".toRequestBody(), height = "360".toRequestBody())
        assertTrue(res.url.startsWith("/uploads/") && res.url.endsWith(".mp4"))
        assertEquals(640, res.width)
        val get = { range: String? ->
            http.newCall(Request.Builder().url(server.baseUrl + res.url).apply { range?.let { header("Range", it) } }.build()).execute()
        }
        get(null).use { assertEquals(200, it.code); assertTrue(bytes.contentEquals(it.body!!.bytes())) }
        get("bytes=100-199").use {
            assertEquals(206, it.code)
            assertEquals("bytes 100-199/1000", it.header("Content-Range"))
            assertTrue(bytes.copyOfRange(100, 200).contentEquals(it.body!!.bytes()))
        }
        get("bytes=900-").use { assertEquals(206, it.code); assertEquals(100, it.body!!.bytes().size) }
        get("bytes=5000-").use { assertEquals(416, it.code) }
        val avatar = up.api.uploadAvatar(MultipartBody.Part.createFormData("file", "a.png", byteArrayOf(1, 2, 3).toRequestBody()))
        assertTrue(avatar.avatarUrl!!.startsWith("/uploads/avatars/"))
    }

    @Test
    fun `websocket - presence, typing, messages, reads, edits, deletes, chat updates, kicks`() = runBlocking<Unit> {
        val ali = user("ali"); val ben = user("ben")
        val chat = ali.api.createChat(CreateChatRequest(userId = ben.id))
        val a = ali.socket()
        val b = ben.socket()
        // Ben's socket opens after Ali's, so Ali's first presence frame is Ben coming online. JSON
        // values are compared through their string content.
        val online = a.next("user_presence")
        assertEquals(ben.id, online["userId"]!!.jsonPrimitive.content.toLong())
        assertEquals("true", online["isOnline"]!!.jsonPrimitive.content)

        // The frame says userId 0, but the event Ali gets carries Ben's id, so the server fills in
        // the sender from the socket.
        b.ws.send("""{"type":"typing","payload":{"chatId":${chat.id},"userId":0,"isTyping":true}}""")
        assertEquals(TypingEvent(chat.id, ben.id, true), a.nextAs<TypingEvent>("typing"))

        val sent = ali.api.sendMessage(chat.id, SendMessageRequest("ping"))
        val got = b.nextAs<MessageDto>("new_message")
        assertEquals(sent.id to "ping", got.id to got.body)
        ben.api.markRead(chat.id, mapOf("messageId" to sent.id))
        assertEquals(sent.id, a.next("message_read")["messageId"]!!.jsonPrimitive.content.toLong())
        ali.api.editMessage(chat.id, sent.id, EditMessageRequest("pong"))
        assertEquals("pong", b.nextAs<MessageDto>("message_edited").body)
        ben.api.reactMessage(chat.id, sent.id, SetReactionRequest("🔥"))
        assertEquals("🔥", a.nextAs<MessageDto>("message_reaction").reactions.single().emoji)
        ali.api.deleteMessage(chat.id, sent.id)
        assertEquals(sent.id, b.next("message_deleted")["messageId"]!!.jsonPrimitive.content.toLong())

        val g = ali.api.createChat(CreateChatRequest(type = "group", title = "G", memberIds = listOf(ben.id)))
        // Creating a group with Ben sends him chat_updated, and renaming it sends another one.
        assertEquals(g.id, b.nextAs<ChatDto>("chat_updated").id)
        ali.api.updateGroup(g.id, UpdateGroupRequest(title = "G2"))
        assertEquals("G2", b.nextAs<ChatDto>("chat_updated").title)
        ali.api.removeMember(g.id, ben.id)
        assertEquals(g.id, b.next("kicked")["chatId"]!!.jsonPrimitive.content.toLong())

        b.ws.close(1000, "bye")
        // Closing Ben's socket sends Ali an offline frame with lastSeen.
        val offline = a.next("user_presence")
        assertEquals("false", offline["isOnline"]!!.jsonPrimitive.content)
        assertNotNull(offline["lastSeen"])

        val bad = Socket("not-a-token")
        // A bad token fails the handshake with HTTP 401, which onFailure records as "failure 401".
        assertEquals("failure 401", bad.closed.poll(5, TimeUnit.SECONDS))
        a.ws.close(1000, "bye")
    }

    /** A raw call outside QchatApi (chunk uploads, the QPay wallet routes): the status and the JSON body. */
    private fun raw(method: String, path: String, token: String?, body: String? = null, headers: Map<String, String> = emptyMap()): Pair<Int, JsonObject> {
        // A body starting with "{" is sent as JSON, any other body as octet-stream. POST and PUT
        // without a body get an empty one, because OkHttp requires a body for those methods.
        val rb = body?.toRequestBody((if (body.startsWith("{")) "application/json" else "application/octet-stream").toMediaType())
        val req = Request.Builder().url(server.baseUrl + path).method(method, rb ?: if (method == "POST" || method == "PUT") ByteArray(0).toRequestBody() else null)
            .apply { token?.let { header("Authorization", "Bearer $it") }; headers.forEach { (k, v) -> header(k, v) } }.build()
        // The status is returned with the body parsed as a JsonObject. A blank body reads as {}.
        return http.newCall(req).execute().use { it.code to json.parseToJsonElement(it.body!!.string().ifBlank { "{}" }).jsonObject }
    }

    private fun file(name: String, bytes: ByteArray = byteArrayOf(1, 2, 3)) =
        MultipartBody.Part.createFormData("file", name, bytes.toRequestBody("application/octet-stream".toMediaType()))

    @Test
    fun `statuses - contacts see them, views, likes, comments, reply into the chat, favorites`() = runBlocking<Unit> {
        val ann = user("ann"); val bob = user("bob"); val eve = user("eve")
        val chat = ann.api.createChat(CreateChatRequest(userId = bob.id))
        val b = bob.socket()
        val s = ann.api.createStatus(CreateStatusRequest("text", "hello"))
        assertEquals(s.id, b.nextAs<StatusDto>("status_created").id)
        // Eve shares no chat with Ann, so she sees no statuses, and viewing Ann's status gives her
        // 404.
        assertTrue(eve.api.getStatuses().isEmpty())
        assertEquals(404, status { eve.api.viewStatus(s.id) }.code())
        assertEquals(1, bob.api.viewStatus(s.id).viewCount)
        assertEquals(bob.id, ann.api.getStatusViewers(s.id).viewers.single().user.id)
        // Only the status owner may list its viewers.
        assertEquals(403, status { bob.api.getStatusViewers(s.id) }.code())
        assertTrue(bob.api.likeStatus(s.id).liked)
        bob.api.addStatusComment(s.id, CreateStatusCommentRequest("nice"))
        val seen = bob.api.getStatuses().single()
        assertEquals(listOf(true, 1, 1), listOf(seen.viewed, seen.likeCount, seen.commentCount))
        val reply = bob.api.replyToStatus(s.id, StatusReplyRequest("wow"))
        // A reply to a status is posted as a message in the existing chat between the two users.
        assertEquals(chat.id to "wow", reply.chatId to reply.message.body)
        ann.api.deleteStatus(s.id)
        assertTrue(bob.api.getUserStatuses(ann.id).isEmpty())

        val note = ann.api.createFavorite(CreateFavoriteRequest(body = "note 1"))
        val saved = ann.api.createFavorite(CreateFavoriteRequest(chatId = chat.id, messageId = reply.message.id))
        assertEquals("wow", saved.body)
        ann.api.pinFavorite(note.id, PinFavoriteRequest(true))
        ann.api.updateFavorite(note.id, UpdateFavoriteRequest(body = "note 2"))
        // The pinned note comes first, and the saved message takes its body "wow" from the chat
        // message.
        assertEquals(listOf("note 2", "wow"), ann.api.getFavorites().map { it.body })
        assertTrue(bob.api.getFavorites().isEmpty())
        // Favorites are per user, so Bob gets 404 for Ann's note.
        assertEquals(404, status { bob.api.deleteFavorite(note.id) }.code())
        ann.api.deleteFavorite(note.id)
        assertEquals(1, ann.api.getFavorites().size)
        b.ws.close(1000, "bye")
    }

    @Test
    fun `profile - gallery privacy, likes, comments, showcase, chunked music upload, style, shop`() = runBlocking<Unit> {
        val ann = user("ann"); val bob = user("bob")
        val photo = ann.api.uploadGalleryPhoto(file("p.jpg"))
        assertTrue(bob.api.likeGalleryPhoto(photo.id).liked)
        bob.api.addGalleryComment(photo.id, CreateGalleryCommentRequest("cool"))
        val seen = bob.api.userGallery(ann.id).photos.single()
        assertEquals(listOf(1, 1, true), listOf(seen.likeCount, seen.commentCount, seen.likedByMe))
        ann.api.updateGalleryPrivacy(UpdateGalleryPrivacyRequest(deniedUserIds = listOf(bob.id)))
        // Once Bob is denied, the gallery reports canView false and its photo comments give him
        // 404.
        assertFalse(bob.api.userGallery(ann.id).canView)
        assertEquals(404, status { bob.api.galleryComments(photo.id) }.code())

        ann.api.updateShowcase(UpdateProfileShowcaseRequest(listOf(ProfileShowcaseBlockDto(blockType = "link", title = "Site", linkUrl = "https://x.example"))))
        assertEquals("Site", bob.api.userShowcase(ann.id).blocks.single().title)

        val bytes = ByteArray(10) { it.toByte() }
        val sess = ann.api.startProfileMusicUploadSession(ProfileMusicUploadSessionRequest("song.mp3", 10))
        // The chunk goes through `raw` as a string decoded as ISO-8859-1. The bytes are 0 to 9, so
        // they come out unchanged in the request. The chunk's position is sent in X-Chunk-Offset.
        val put = { off: Int, n: Int -> raw("PUT", "/api/profile-music/me/upload/session/${sess.uploadId}", ann.token,
            String(bytes.copyOfRange(off, off + n), Charsets.ISO_8859_1), mapOf("X-Chunk-Offset" to "$off")) }
        assertEquals(6L, put(0, 6).second["offset"]!!.jsonPrimitive.content.toLong())
        // Worked example: after 6 of 10 bytes the server expects offset 6. A chunk at offset 2
        // gives 409, and completing early gives 409 too. The chunk at 6 with 4 bytes reaches 10
        // and reports complete.
        assertEquals(409, put(2, 4).first)
        assertEquals(6L, ann.api.activeProfileMusicUploadSession().offset)
        assertEquals(409, status { ann.api.completeProfileMusicUpload(sess.uploadId) }.code())
        assertEquals("true", put(6, 4).second["complete"]!!.jsonPrimitive.content)
        ann.api.completeProfileMusicUpload(sess.uploadId)
        val music = bob.api.profileMusic(ann.id)
        // The title is the uploaded file name "song.mp3" without its extension.
        assertEquals("song", music.title)
        http.newCall(Request.Builder().url(server.baseUrl + music.streamUrl).build()).execute().use { assertTrue(bytes.contentEquals(it.body!!.bytes())) }

        ann.api.updateProfileStyle(UpdateProfileStyleRequest(nameColor = "#ff0000"))
        assertEquals("#ff0000", bob.api.batchProfileStyles(ProfileStyleBatchRequest(listOf(ann.id))).styles["${ann.id}"]!!.nameColor)
        val refused = ann.api.buyCosmeticFrame(CosmeticShopBuyRequest("neon"))
        // Ann has no stars yet, so buying the frame is refused in the body rather than by status.
        // Using the frame she does not own gives 403.
        assertFalse(refused.ok)
        assertEquals(403, status { ann.api.updateProfileStyle(UpdateProfileStyleRequest(avatarFrame = "neon")) }.code())
    }

    @Test
    fun `stars - unpaid checkout until marked paid, frames, gifts, stars gifts, QPay ticket, dashboard and checks`() = runBlocking<Unit> {
        val ann = user("ann"); val bob = user("bob")
        val inv = ann.api.starsPurchaseKassly(StarsKasslyPurchaseRequest("s100"))
        // Until the invoice is marked paid, completing it reports not ok and credits nothing.
        assertFalse(ann.api.starsKasslyComplete(StarsKasslyCompleteRequest(inv.invoiceId)).ok)
        assertEquals(0, ann.api.getStarsMe().balance)
        server.markPaid(inv.invoiceId)
        assertTrue(ann.api.starsKasslyComplete(StarsKasslyCompleteRequest(inv.invoiceId)).credited)
        // Completing a paid invoice a second time reports alreadyPaid and credits nothing more, so
        // the balance stays 100.
        assertTrue(ann.api.starsKasslyComplete(StarsKasslyCompleteRequest(inv.invoiceId)).alreadyPaid)
        assertEquals(100, ann.api.getStarsMe().balance)

        assertEquals(50, ann.api.buyCosmeticFrame(CosmeticShopBuyRequest("neon")).balance)
        val sent = ann.api.sendGift(SendGiftRequest(bob.id, "cake"))
        assertEquals("gift", sent.message!!.type)
        val gift = bob.api.myGifts().gifts.single()
        bob.api.pinGift(PinGiftRequest(gift.id))
        assertEquals("cake", ann.api.batchPinnedGifts(GiftPinnedBatchRequest(listOf(bob.id))).pinned["${bob.id}"])
        ann.api.starsGift(StarsGiftRequest(bob.id, 10, "k1"))
        assertTrue(ann.api.starsGift(StarsGiftRequest(bob.id, 10, "k1")).idempotent)
        // Worked example: 100 - 50 for the frame - 25 for the cake - 10 for one stars gift leaves
        // 15. The repeat with key "k1" is reported idempotent and not charged again.
        assertEquals(listOf(15, 10), listOf(ann.api.getStarsMe().balance, bob.api.getStarsMe().balance))
        // 1000 stars is more than Ann's 15, so the gift fails with 402.
        assertEquals(402, status { ann.api.starsGift(StarsGiftRequest(bob.id, 1000)) }.code())
        // The ledger lists the newest entries first.
        assertEquals(listOf(-10, -25, -50, 100), ann.api.getStarsLedger().items.map { it.delta })

        // The wallet token comes from exchanging the app's SSO ticket at the wallet's auth route,
        // which is called without a bearer token.
        fun walletToken(app: App): String {
            val ticket = runBlocking { app.api.qpaySsoTicket().ticket }
            return raw("POST", "/api/qpay/app/auth/qchat", null, """{"ticket":"$ticket","remember":true}""").second["access_token"]!!.jsonPrimitive.content
        }
        val at = walletToken(ann); val bt = walletToken(bob)
        assertEquals(401, raw("GET", "/api/qpay/dashboard", "bad").first)
        val create = """{"check_type":"single","amount_usdt":2.0,"amount_currency":"usdt","max_activations":1,"comment":"hi","pin":null,"ttl_hours":72}"""
        // The check needs 2.0 USDT, so it fails with 400 until Ann's wallet is given 5.0.
        assertEquals(400, raw("POST", "/api/qpay/checks/create", at, create).first)
        server.store.tx { wallet(ann.id).usdt = 5.0 }
        val code = raw("POST", "/api/qpay/checks/create", at, create).second["check"]!!.jsonObject["code"]!!.jsonPrimitive.content
        assertEquals(200, raw("POST", "/api/qpay/checks/$code/activate", bt, """{"pin":null}""").first)
        // Once Bob has activated the check, Ann can no longer cancel it.
        assertEquals(409, raw("POST", "/api/qpay/checks/$code/cancel", at, "{}").first)
        // The gift chat from sendGift is reused to post a card of type "qpay" that refers to the
        // check code.
        val card = ann.api.sendMessage(sent.chatId!!, SendMessageRequest("""{"kind":"receipt","code":"$code","status":"active"}""", "qpay"))
        assertTrue(bob.api.syncQpayMessageStatus(sent.chatId!!, card.id, QpayStatusSyncRequest("claimed", code)).body.contains("\"claimed\""))
        // After the card is synced to claimed, a sync to cancelled is refused with 409.
        assertEquals(409, status { bob.api.syncQpayMessageStatus(sent.chatId!!, card.id, QpayStatusSyncRequest("cancelled", code)) }.code())
        assertEquals("2.0", raw("GET", "/api/qpay/dashboard", bt).second["balance_usdt"]!!.jsonPrimitive.content)
        // Worked example: Ann had 5.0, the check moved 2.0 to Bob, leaving 3.0 and 2.0.
        assertEquals("3.0", raw("GET", "/api/qpay/dashboard", at).second["balance_usdt"]!!.jsonPrimitive.content)
    }

    @Test
    fun `calls - offer, answer, ICE and SDP relay, hang-up with call log and history, group call signals`() = runBlocking<Unit> {
        val ann = user("ann"); val bob = user("bob")
        val a = ann.socket(); val b = bob.socket()
        val c = ann.api.startCall(StartCallRequest(bob.id, callType = "video", sdpOffer = "o1"))
        assertEquals("o1", b.nextAs<CallDto>("call_offer").sdpOffer)
        // While the first call is ringing, Bob cannot start a call of his own with Ann.
        assertEquals(409, status { bob.api.startCall(StartCallRequest(ann.id)) }.code())
        bob.api.answerCall(c.id, CallSignalRequest("a1"))
        assertEquals("a1", a.nextAs<CallDto>("call_answer").sdpAnswer)
        ann.api.sendIce(c.id, CallIceRequest("cand", "0", 0))
        assertEquals("cand", b.nextAs<CallIceDto>("call_ice").candidate)
        bob.api.sendCallSdp(c.id, CallSdpRequest("offer", "s2"))
        assertEquals("s2", a.nextAs<CallSdpDto>("call_sdp").sdp)
        bob.api.endCall(c.id)
        assertEquals("ended", a.nextAs<CallDto>("call_ended").status)
        // Ending the call also posts a call log message into the chat.
        assertEquals("call", a.nextAs<MessageDto>("new_message").type)
        val c2 = ann.api.startCall(StartCallRequest(bob.id))
        assertEquals("declined", bob.api.declineCall(c2.id).status)
        // The history lists the newest call first. Both of Ann's calls are outgoing, and Bob's
        // latest is not.
        assertEquals(listOf("declined" to true, "ended" to true), ann.api.getCallHistory().items.map { it.status to it.outgoing })
        assertFalse(bob.api.getCallHistory().items.first().outgoing)

        val g = ann.api.createChat(CreateChatRequest(type = "group", title = "G", memberIds = listOf(bob.id)))
        val gc = ann.api.createGroupCall(CreateGroupCallRequest(g.id))
        assertEquals(gc.id, b.next("group_call_started")["call"]!!.jsonObject["id"]!!.jsonPrimitive.content.toLong())
        bob.api.joinGroupCall(gc.id)
        assertEquals(bob.id, a.next("group_call_joined")["userId"]!!.jsonPrimitive.content.toLong())
        bob.api.groupCallSignal(gc.id, GroupCallSignalRequest(ann.id, "offer", sdp = "x"))
        // The group call signal carrying Bob's sdp reaches Ann, the target named in the request.
        assertEquals("x", a.next("group_call_signal")["sdp"]!!.jsonPrimitive.content)
        ann.api.endGroupCall(gc.id)
        assertEquals(gc.id, b.next("group_call_ended")["callId"]!!.jsonPrimitive.content.toLong())
        a.ws.close(1000, "bye"); b.ws.close(1000, "bye")
    }

    @Test
    fun `durak - invite and start, a legal and an illegal move, take, the end of a game`() = runBlocking<Unit> {
        val ann = user("ann"); val bob = user("bob")
        val chat = ann.api.createChat(CreateChatRequest(userId = bob.id))
        val inv = ann.api.durakInvite(DurakInviteRequest(chat.id))
        assertEquals("game", inv.message!!.type)
        val roomId = inv.room!!["roomId"]!!.jsonPrimitive.content
        val b = bob.socket()
        val started = parseDurakState(bob.api.durakStart(roomId), bob.id)
        // 6 + 6 + 24 accounts for 36 cards when the game starts.
        assertEquals(listOf("playing", 6, 6, 24), listOf(started.status, started.myHand.size, started.opponentHandCount, started.stockCount))
        // A set position, trumps spades and the stock empty: Ann holds 9♥ 9♣, Bob J♥ 7♥.
        server.store.tx {
            durakRooms[roomId]!!.apply {
                trumpCard = Card(0, "SPADES"); deck.clear(); attackerId = ann.id
                hands[ann.id] = mutableListOf(Card(3, "HEARTS"), Card(3, "CLUBS")); hands[bob.id] = mutableListOf(Card(5, "HEARTS"), Card(1, "HEARTS"))
            }
        }
        // Bob is not the attacker, so his attack gives 409.
        assertEquals(409, status { bob.api.durakAction(roomId, DurakActionRequest("attack", "JH")) }.code())
        ann.api.durakAction(roomId, DurakActionRequest("attack", "9H"))
        // The map lists which table slots each card can beat: JH beats the attack in slot 0, and
        // 7H gives 409.
        assertEquals(mapOf("JH" to listOf(0)), parseDurakState(bob.api.durakState(roomId), bob.id).legal.canDefend)
        assertEquals(409, status { bob.api.durakAction(roomId, DurakActionRequest("defend", "7H", 0)) }.code())
        bob.api.durakAction(roomId, DurakActionRequest("defend", "JH", 0))
        val annView = parseDurakState(ann.api.durakState(roomId), ann.id)
        // After the defence, Ann may add 9C, which matches a rank on the table, or finish her
        // attack.
        assertEquals(setOf("9C") to true, annView.legal.canAttack to annView.legal.canDone)
        ann.api.durakAction(roomId, DurakActionRequest("attack", "9C"))
        bob.api.durakAction(roomId, DurakActionRequest("take"))
        ann.api.durakAction(roomId, DurakActionRequest("done"))
        // State frames are read until the status is finished, skipping the ones in between.
        var end = parseDurakState(b.next("durak_state"), bob.id)
        while (end.status != "finished") end = parseDurakState(b.next("durak_state"), bob.id)
        // Worked example: Bob took 9♥, J♥ and 9♣ and still held 7♥, so he has 4 cards. Ann has
        // none and the stock is empty, so she wins.
        assertEquals(Triple(ann.id, bob.id, 4), Triple(end.winnerId, end.loserId, end.myHand.size))
        // No moves are accepted once the game is over.
        assertEquals(409, status { ann.api.durakAction(roomId, DurakActionRequest("attack", "9H")) }.code())
        b.ws.close(1000, "bye")
    }

    @Test
    fun `misc - E2E keys, stickers and GIFs from the data folder, Qubi, app version and APK download, crash reports`() = runBlocking<Unit> {
        val ann = user("ann"); val bob = user("bob")
        ann.api.upsertPublicKey(UpsertPublicKeyRequest("pk1"))
        assertEquals("pk1", bob.api.getPublicKey(ann.id).publicKey)
        // Bob never uploaded a key, so asking for his gives 404.
        assertEquals(404, status { ann.api.getPublicKey(bob.id) }.code())
        // These files are written after the server started and are still listed, so stickers and
        // GIFs are read from the data folder when asked for.
        val uploads = java.io.File(server.store.dataDir, "uploads")
        java.io.File(uploads, "stickers/cats").mkdirs(); java.io.File(uploads, "stickers/cats/wave.png").writeBytes(byteArrayOf(1))
        java.io.File(uploads, "gifs").mkdirs(); java.io.File(uploads, "gifs/party.gif").writeBytes(byteArrayOf(1))
        assertEquals(listOf("/uploads/stickers/cats/wave.png"), ann.api.getStickerPacks().single().stickers)
        assertEquals("/uploads/gifs/party.gif", ann.api.gifSearch("par").single().gifUrl)
        // Ingesting a URL that already points into the server's own uploads returns the same path.
        assertEquals("/uploads/gifs/party.gif", ann.api.gifIngest(GifIngestRequest(server.baseUrl + "/uploads/gifs/party.gif")).url)
        assertTrue(ann.api.qubiMode(QubiModeRequest(mode = "images")).string().contains("\"mode\":\"images\""))

        // Before a release is published, the version equals the app's own VERSION_CODE and there
        // is no APK URL.
        assertEquals(com.wellalix.app.BuildConfig.VERSION_CODE to null, ann.api.getAppVersion().let { it.versionCode to it.apkUrl })
        val apk = ByteArray(100) { it.toByte() }
        server.publishRelease(935, "1.0.935", "fixes", apk)
        val v = ann.api.getAppVersion()
        // A SHA-256 digest is 32 bytes, which is 64 hex characters.
        assertEquals(Triple("/api/app/download", 100L, 64), Triple(v.apkUrl, v.apkSize, v.apkSha256!!.length))
        http.newCall(Request.Builder().url(server.baseUrl + v.apkUrl).header("Range", "bytes=90-").build()).execute().use {
            // Range reads on the APK work like uploads: 90 to the end of 100 bytes is "bytes
            // 90-99/100".
            assertEquals(206 to "bytes 90-99/100", it.code to it.header("Content-Range"))
        }

        assertEquals(bob.id, ann.api.fetchEntityPreview("@bob").entityId)
        // Crash reports are accepted without a token.
        assertEquals(200, raw("POST", "/api/crash-report", null, """{"crash":"boom","version":"1","device":"x"}""").first)
        assertEquals("boom", server.store.crashReports.single()["crash"]!!.jsonPrimitive.content)
    }

    @Test
    fun `outside services - video hub, clips, music, tools, page previews, GIF ingest and game covers answer from what the store holds`() = runBlocking<Unit> {
        val ann = user("ann")
        val data = server.store.dataDir
        // Both helpers shadow the ones of the class inside this test. file writes into the
        // server's data folder and creates its parent folders.
        fun file(name: String, bytes: ByteArray = ByteArray(100) { it.toByte() }) = java.io.File(data, name).apply { parentFile.mkdirs(); writeBytes(bytes) }
        fun get(path: String, range: String? = null) = http.newCall(Request.Builder().url(server.baseUrl + path).apply { range?.let { header("Range", it) } }.build()).execute()
        val t0 = Instant.parse("2024-01-01T00:00:00Z")
        server.store.tx {
            listOf(YtVideo("a", "Cats and dogs", "ch1", "Pets", durationSec = 30, viewCount = 5, publishedAt = t0, playlists = setOf("PL1"), file = file("yt/a.mp4")),
                YtVideo("b", "Big cats", "ch1", "Pets", durationSec = 1500, viewCount = 50, publishedAt = t0.plusSeconds(60)),
                YtVideo("c", "Cats live", "ch2", "Zoo", live = true)).forEach { yt.videos[it.id] = it }
            yt.comments += YtComment("k1", "a", "Ann", "first"); yt.comments += YtComment("k2", "a", "Bob", "a reply", parentId = "k1")
            clipFeed.rubrics += ClipsRubricInfo("fun", "Fun")
            clipFeed.clips += FeedClip("rutube", "fun", "r1", "Clip", channelId = "rc", file = file("clips/r1.mp4"))
        }
        assertTrue(ann.api.ytStatus().configured)
        val first = ann.api.ytSearch("CATS", order = "date", limit = 2)
        // The search ignores case and is limited to 2 per page. The token "2" leads to the page
        // that holds the remaining video a.
        assertEquals(listOf("c", "b") to "2", first.items.map { it.videoId } to first.nextPageToken)
        assertEquals(listOf("a"), ann.api.ytSearch("cats", order = "date", pageToken = "2", limit = 2).items.map { it.videoId })
        // "short" keeps the 30 s video, and "long" keeps the 1500 s one.
        assertEquals(listOf("a"), ann.api.ytSearch("cats", mode = "short").items.map { it.videoId })
        assertEquals(listOf("b"), ann.api.ytSearch("cats", duration = "long").items.map { it.videoId })
        // Popular order puts b, with 50 views, before a, with 5.
        assertEquals(listOf("b", "a"), ann.api.ytPopular().items.map { it.videoId })
        assertEquals(listOf("c"), ann.api.ytLive(q = "").items.map { it.videoId })
        assertEquals("Pets" to listOf("b", "a"), ann.api.ytChannel("ch1").let { it.channelTitle to it.items.map { v -> v.videoId } })
        assertEquals(listOf("a"), ann.api.ytPlaylist("PL1").items.map { it.videoId })
        assertEquals(listOf("b"), ann.api.ytRelated("a").items.map { it.videoId })
        // The count of 2 includes the reply k2 as well as the top-level k1. The comment list shows
        // only k1, with one reply.
        assertEquals(2L, ann.api.ytVideo("a").item!!.commentCount)
        assertEquals(404, status { ann.api.ytVideo("zz") }.code())
        assertEquals(1, ann.api.ytComments("a").items.single().replyCount)
        assertEquals("a reply", ann.api.ytCommentReplies("a", "k1").items.single().text)
        get("/api/clips/yt/stream/a", "bytes=10-19").use { assertEquals(206 to "bytes 10-19/100", it.code to it.header("Content-Range")) }
        get("/api/clips/yt/thumb/a").use { assertEquals(404, it.code) }
        assertEquals(mapOf("rutube" to 1), ann.api.clipsCatalog().channelCounts)
        assertEquals(listOf("r1"), ann.api.clipsFeed("rutube", "fun").items.map { it.videoId })
        assertTrue(ann.api.clipsFeed("rutube", "news").items.isEmpty())
        assertEquals(422, status { ann.api.clipToStatus(ClipToStatusRequest("c")) }.code())
        // Turning the rutube clip r1 into a status gives a video status.
        assertEquals("video", ann.api.clipToStatus(ClipToStatusRequest("r1", "rutube")).type)

        // the music service: nothing until linked, then the user's library
        assertEquals("Yandex Music is not linked", ann.api.ymChart().hint)
        // Until linked, there is only a hint and the access token gives 403.
        assertEquals(403, status { ann.api.ymAccessToken() }.code())
        server.store.tx {
            music.tracks[ann.id] = mutableListOf(YmTrack("t1", "Song one", listOf("Band"), liked = true, file = file("ym/t1.mp3")), YmTrack("t2", "Other", listOf("Solo")))
            music.playlists[ann.id] = mutableListOf(YmPlaylist(3, "Mine", listOf("t2")))
        }
        // Polling the device code from ymStartDevice links the account, so the seeded library
        // becomes visible.
        assertTrue(ann.api.ymPollDevice(YmPollRequest(ann.api.ymStartDevice().deviceCode)).linked)
        assertEquals(listOf("t1"), ann.api.ymSearch("band").tracks.map { it.id })
        assertEquals(listOf("t1"), ann.api.ymLikes().tracks.map { it.id })
        assertEquals(listOf("t2"), ann.api.ymPlaylist(ann.id, 3).tracks.map { it.id })
        assertEquals("${ann.id}:3", ann.api.ymHome().shelves.single().items.single().id)
        assertEquals(server.baseUrl + "/api/ym/api", ann.api.ymAccessToken().apiBase)
        assertEquals("/api/ym/file/t1", ann.api.ymStream("t1").url)
        // t2 was stored without a file, so there is no stream for it.
        assertEquals(404, status { ann.api.ymStream("t2") }.code())

        server.store.tx {
            tools.weather += WeatherReading("Moscow", 55.75, 37.62, -3.0, "snow")
            tools.usdRates += mapOf("RUB" to 90.0, "EUR" to 0.9)
            tools.articles += Article("ru", "Moscow", "Capital", "https://wiki.example/Moscow")
        }
        assertEquals("Moscow", ann.api.toolsWeather(lat = 55.8, lon = 37.6)["city"]!!.jsonPrimitive.content)
        assertEquals(404, status { ann.api.toolsWeather(lat = 59.9, lon = 30.3) }.code())
        // Worked example: rates are per USD, so with EUR as the base, RUB is 90 / 0.9 = 100.0. XXX
        // has no rate and is left out.
        assertEquals("100.0", ann.api.toolsFx("EUR", "RUB,XXX")["rates"]!!.jsonObject.entries.single { it.key == "RUB" }.value.jsonPrimitive.content)
        assertEquals("Capital", ann.api.toolsWikipedia("mosc")["extract"]!!.jsonPrimitive.content)
        // No translation data was seeded, so the call gives 404.
        assertEquals(404, status { ann.api.toolsTranslate(mapOf("text" to "hello", "to" to "ru")) }.code())
        assertTrue(ann.api.toolsOsmEmbed("Red Square").isEmpty())

        file("app/page.html", "<html><head><title>Tom &amp; Jerry</title><meta property='og:image' content='/app/p.png'></head></html>".toByteArray())
        // The preview decodes "&amp;" in the title and resolves the relative og:image against the
        // page's URL.
        assertEquals("Tom & Jerry" to "${server.baseUrl}/app/p.png", ann.api.fetchLinkPreview("${server.baseUrl}/app/page.html").let { it.title to it.imageUrl })
        file("app/g.gif", "GIF89a".toByteArray())
        val gif = ann.api.gifIngest(GifIngestRequest("${server.baseUrl}/app/g.gif")).url
        // The GIF is fetched from the given URL and saved under the data folder. The returned path
        // and the file name on disk are the same.
        assertTrue(gif.startsWith("/uploads/gifs/") && java.io.File(data, gif).readText() == "GIF89a")
        // A source URL with nothing behind it gives 502.
        assertEquals(502, status { ann.api.gifIngest(GifIngestRequest("${server.baseUrl}/app/none.gif")) }.code())
        file("app/data/playgama-catalog.json", """{"games":[{"slug":"tower","icon":"https://cdn.example/tower.png"}]}""".toByteArray())
        file("app/data/playgama-covers/tower.webp", byteArrayOf(7, 7))
        get("/api/games/playgama/cover?u=" + java.net.URLEncoder.encode("https://cdn.example/tower.png?width=256&format=webp", "UTF-8")).use {
            assertEquals(2, it.body!!.bytes().size)
        }
    }

    @Test
    fun `moderator - access, reports, enforced sanctions, audit, announce with acks and replies, balances, Qubi slots`() = runBlocking<Unit> {
        val mod = user("mod"); val ann = user("ann"); val bob = user("bob")
        // Moderator routes give 403 until the account is made a moderator.
        assertEquals(403, status { mod.api.moderatorStats() }.code())
        server.makeModerator(mod.id)
        val chat = ann.api.createChat(CreateChatRequest(userId = bob.id))
        val m = ann.api.sendMessage(chat.id, SendMessageRequest("spam"))
        bob.api.report(ReportRequest("message", m.id, "spam"))
        // The reports arrive as a raw body and are decoded here with the test's Json.
        val report = json.decodeFromString<List<ModReportDto>>(mod.api.moderatorReports().string()).single()
        assertEquals(m.id, report.messageId)
        assertTrue(mod.api.moderatorVersionStats("android", "all").string().contains("\"userId\":${bob.id}"))
        assertTrue(mod.api.moderatorVersionStats("android").string().contains("\"items\":[]"))
        mod.api.moderatorResolveReport(report.id, ModResolveReportRequest())
        assertEquals("[]", mod.api.moderatorReports().string())

        mod.api.moderatorSanction(ann.id, ModSanctionRequest("mute", 1, "spam"))
        // The mute blocks sending until it is cleared, and after that Ann's send succeeds again.
        assertEquals(403, status { ann.api.sendMessage(chat.id, SendMessageRequest("again")) }.code())
        assertTrue(mod.api.moderatorUserSummary(ann.id).string().contains("\"type\":\"mute\""))
        mod.api.moderatorClearSanction(ann.id)
        ann.api.sendMessage(chat.id, SendMessageRequest("sorry"))
        val bs = bob.socket()
        mod.api.moderatorSanction(bob.id, ModSanctionRequest("ban", 0, "abuse"))
        // A ban revokes Bob's session over the socket, his token stops working, and logging in
        // again gives 403.
        bs.next("session_revoked")
        assertEquals(401, status { bob.api.getChats() }.code())
        assertEquals(403, status { bob.login("bob@test.example") }.code())
        assertTrue(mod.api.moderatorAudit().string().contains("sanction_ban"))

        assertTrue(mod.api.moderatorAdjustQpay(ann.id, ModQpayBalanceRequest(2.5)).string().contains("\"balanceUsdt\":2.5"))
        mod.api.moderatorAdjustStars(ann.id, ModStarsBalanceRequest(40))
        // After the adjustment, Ann's balance reads 40.
        assertEquals(40, ann.api.getStarsMe().balance)
        mod.api.moderatorSetQubiFeatures("""{"slot":"images","enabled":false}""".toRequestBody("application/json".toMediaType()))
        // Turning off the images slot makes that Qubi mode give 403.
        assertEquals(403, status { ann.api.qubiMode(QubiModeRequest(mode = "images")) }.code())

        val a = ann.socket()
        assertEquals(1, mod.api.moderatorAnnounce(ModAnnounceRequest("Hello", segment = "user", targetUserId = ann.id)).sent)
        val ad = a.nextAs<AnnouncementDto>("announcement")
        // The announcement is pending until acknowledged. The reply, the ack and the read each
        // show up as 1 in the stats below.
        assertEquals(ad.id, ann.api.announcementPending().announcement!!.id)
        ann.api.announcementReply(AnnouncementReplyRequest(ad.id.toLong(), "thanks"))
        ann.api.announcementAck(AnnouncementAckRequest(ad.id))
        assertNull(ann.api.announcementPending().announcement)
        val stats = json.parseToJsonElement(mod.api.moderatorAnnounceStats().string()).jsonObject["stats"]!!.jsonObject
        assertEquals(listOf("1", "1", "1"), listOf("readCount", "targetCount", "replyCount").map { stats[it]!!.jsonPrimitive.content })
        a.ws.close(1000, "bye")
    }
}
