/*
 * Stands for: the app's backend (its database). The replacement server's whole state, in memory,
 * and how it is shown to each viewer: the app's own DTOs from data/model, with privacy applied.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.ReactionDto
import com.wellalix.app.data.model.UserDto
import io.ktor.http.HttpStatusCode
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** An error the client reads: the status and `{"error": message}`. */
class ApiError(val status: HttpStatusCode, override val message: String) : Exception(message)

fun fail(status: HttpStatusCode, message: String): Nothing = throw ApiError(status, message)
fun notFound(what: String = "Not found"): Nothing = fail(HttpStatusCode.NotFound, what)
fun forbidden(message: String = "Forbidden"): Nothing = fail(HttpStatusCode.Forbidden, message)
fun badRequest(message: String = "Bad Request"): Nothing = fail(HttpStatusCode.BadRequest, message)

val rnd = SecureRandom()
fun randomToken(bytes: Int = 24): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(rnd::nextBytes))
fun now(): Instant = Instant.now()

/** PBKDF2 password hashes ("salt:hash", base64). */
object Passwords {
    private fun derive(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 20_000, 256)).encoded

    fun hash(password: String): String {
        val salt = ByteArray(16).also(rnd::nextBytes)
        val enc = Base64.getEncoder()
        return enc.encodeToString(salt) + ":" + enc.encodeToString(derive(password, salt))
    }

    fun check(password: String, stored: String?): Boolean {
        val parts = stored?.split(':') ?: return false
        if (parts.size != 2) return false
        val dec = Base64.getDecoder()
        return java.security.MessageDigest.isEqual(derive(password, dec.decode(parts[0])), dec.decode(parts[1]))
    }
}

class User(val id: Long, var email: String, var passHash: String?, var dto: UserDto) {
    var totpSecret: String? = null
    var pendingTotpSecret: String? = null
    val blocked = linkedSetOf<Long>()
    /** Phone numbers (normalised) from this user's contact sync. */
    val phoneBook = linkedSetOf<String>()
    var invitedBy: Long? = null
    var invitedAt: Instant? = null
    var lastSeen: Instant? = null
    var deleted = false
    val createdAt: Instant = now()
}

class Session(val id: String, val userId: Long, var deviceName: String?, var deviceModel: String?, var platform: String?) {
    var access = randomToken()
    var accessExpires: Instant = now()
    var refresh = randomToken(32)
    var ip: String? = null
    var userAgent: String? = null
    val createdAt: Instant = now()
    var lastActiveAt: Instant = now()
    val pushTokens = linkedSetOf<String>()
}

class Member(val userId: Long, var role: String) {
    val joinedAt: Instant = now()
    var lastReadId = 0L
    var mutedUntil: Instant? = null
    var pinned = false
    var archived = false
    /** Deleted "for me": hidden until a new message arrives. */
    var hidden = false
    var clearedBefore = 0L
    var myPinnedMessageId: Long? = null
}

class Chat(val id: Long, val type: String, var title: String?) {
    var avatarUrl: String? = null
    var description = ""
    var slug: String? = null
    var inviteToken: String? = null
    var isSecret = false
    var pinnedMessageId: Long? = null
    var updatedAt: Instant = now()
    val members = linkedMapOf<Long, Member>()
    fun isAdmin(userId: Long) = members[userId]?.role in setOf("owner", "admin")
}

class Message(val id: Long, val chatId: Long, val senderId: Long, var type: String, var body: String) {
    var mediaUrl: String? = null
    var thumbUrl: String? = null
    var mediaWidth: Int? = null
    var mediaHeight: Int? = null
    var replyToId: Long? = null
    var replyToSenderId: Long? = null
    var forwardedFromId: Long? = null
    var forwardedFromName: String? = null
    var isEncrypted = false
    var editedAt: Instant? = null
    var createdAt: Instant = now()
    /** Set while a scheduled message waits; cleared when it is delivered. */
    var scheduledAt: Instant? = null
    var mediaGroupId: String? = null
    var albumIndex: Int? = null
    var viewOnce = false
    val viewOnceOpenedBy = linkedSetOf<Long>()
    /** One reaction per user. */
    val reactions = linkedMapOf<Long, String>()
    val hiddenFor = linkedSetOf<Long>()
    val delivered get() = scheduledAt == null
}

class Comment(val id: Long, val messageId: Long, val chatId: Long, val userId: Long, val body: String, val replyToId: Long?) {
    val createdAt: Instant = now()
}

class Folder(val id: Long, val userId: Long, var name: String, var chatIds: List<Long>, val sortOrder: Int)

class Report(val id: Long, val reporterId: Long, val targetType: String, val targetId: Long, val reason: String) {
    val createdAt: Instant = now()
    var status = "open"
}

/** A mailed code: the mail service's stand-in keeps it readable (see [MailOutbox]). */
class Code(val value: String, val expires: Instant)

/** All state, guarded by [tx]; [hub] pushes events to the users they concern. */
class Store(val dataDir: File, var accessTtlSeconds: Long) {
    lateinit var hub: Hub
    /** Where share links (channel invites /j/<token>, referrals /i/<code>) point; the server's own URL by default. */
    var publicBase = "http://127.0.0.1"
    val outbox = MailOutbox(dataDir)
    private val seq = AtomicLong(1000)
    fun nextId() = seq.incrementAndGet()

    val users = linkedMapOf<Long, User>()
    val sessions = linkedMapOf<String, Session>()
    val chats = linkedMapOf<Long, Chat>()
    val messages = linkedMapOf<Long, Message>()
    val comments = linkedMapOf<Long, Comment>()
    val folders = linkedMapOf<Long, Folder>()
    val reports = linkedMapOf<Long, Report>()
    /** (email, purpose) -> the code mailed last. */
    val codes = hashMapOf<Pair<String, String>, Code>()
    /** "senderId:clientMsgId" -> message id, so a retried send is not stored twice. */
    val clientMsgIds = hashMapOf<String, Long>()

    // ── part 2 areas (their classes live beside their routes) ──
    val statuses = linkedMapOf<Long, Status>()
    val favorites = linkedMapOf<Long, Favorite>()
    val galleryPhotos = linkedMapOf<Long, GalleryPhoto>()
    val profiles = hashMapOf<Long, Profile>()
    val wallets = hashMapOf<Long, Wallet>()
    val gifts = linkedMapOf<Long, Gift>()
    val purchases = linkedMapOf<String, Purchase>()
    val qpayChecks = linkedMapOf<String, QpayCheck>()
    val qpayTickets = hashMapOf<String, Pair<Long, Instant>>()
    /** The QPay wallet's bearer tokens (from the SSO exchange) to user ids. */
    val qpayTokens = hashMapOf<String, Long>()
    /** Stub-only: accounts registered with these emails are moderators (set by the start, see StubServer.start). */
    var moderatorEmails = setOf<String>()
    val calls = linkedMapOf<Long, Call>()
    val groupCalls = linkedMapOf<Long, GroupCall>()
    /** STUN/TURN URLs handed to calls; none by default (the app then uses its own fallback). */
    var iceServers = listOf<String>()
    val durakRooms = linkedMapOf<String, DurakRoom>()
    val publicKeys = hashMapOf<Long, String>()
    val qubiPrefs = hashMapOf<Long, QubiPrefs>()
    /** Qubi's feature slots, switched by moderators. */
    val qubiFeatures = linkedMapOf("chat" to true, "images" to true, "voice" to false)
    var qubiTrialUntil: Instant? = null
    /** "userId:messageId" -> the vote on a Qubi answer. */
    val qubiVotes = hashMapOf<String, String>()
    /** Each user's Qubi asks that wait for the model, oldest first. */
    val qubiAsks = hashMapOf<Long, ArrayDeque<QubiAsk>>()
    var release = Release(com.wellalix.app.BuildConfig.VERSION_CODE, com.wellalix.app.BuildConfig.VERSION_NAME)
    /** Test builds awaiting the release team (StubServer.publishCanary) and the APK draft (StubServer.publishApkDraft). */
    val canaries = linkedMapOf<String, Canary>()
    var apkDraft: ApkDraft? = null
    /** Films for the films service (FilmRoutes), empty until a test adds them. */
    val films = FilmShelf()
    /** One sanction per user (the latest). */
    val sanctions = hashMapOf<Long, Sanction>()
    val announcements = linkedMapOf<String, Announcement>()
    val auditLog = mutableListOf<kotlinx.serialization.json.JsonObject>()
    val reportNotes = hashMapOf<Long, String>()
    val crashReports = mutableListOf<kotlinx.serialization.json.JsonObject>()
    /** TV channels by country id: the outside channel lists this server can't reach, empty until filled. */
    val tvChannels = linkedMapOf<String, MutableList<com.wellalix.app.data.model.TvChannelDto>>()
    /** Music service links (user id -> the linked account's name) and pending device logins (device code -> user id). */
    val ymLinks = hashMapOf<Long, String>()
    val ymDevices = hashMapOf<String, Long>()
    /** Outside services' data (empty until a test fills it): see VideoRoutes, MusicRoutes, ToolRoutes. */
    val yt = YtData()
    val clipFeed = ClipsData()
    val music = MusicData()
    val tools = ToolsData()

    private val lock = Any()
    fun <T> tx(block: Store.() -> T): T = synchronized(lock) { block() }

    // ── users ──
    fun user(id: Long): User = users[id]?.takeIf { !it.deleted } ?: notFound("User not found")
    fun userByEmail(email: String) = users.values.firstOrNull { !it.deleted && it.email.equals(email.trim(), true) }
    fun userByUsername(name: String) = users.values.firstOrNull {
        !it.deleted && it.dto.username.equals(name.trim().removePrefix("@"), true)
    }

    fun newUser(email: String, passHash: String?, displayName: String, username: String?): User {
        val name = username?.trim()?.removePrefix("@")?.takeIf { it.isNotEmpty() }
        if (name != null) checkUsername(name, null)
        val id = nextId()
        val dto = UserDto(id = id, email = email.trim().lowercase(), username = name, displayName = displayName.trim(),
            inviteCode = randomToken(6).uppercase().filter { it.isLetterOrDigit() }.take(8),
            isSupportOperator = email.trim().lowercase() in moderatorEmails)
        return User(id, email.trim().lowercase(), passHash, dto).also { users[id] = it }
    }

    fun checkUsername(name: String, selfId: Long?) {
        if (!Regex("[A-Za-z0-9_]{3,32}").matches(name)) badRequest("Invalid username")
        val other = userByUsername(name)
        if (other != null && other.id != selfId) fail(HttpStatusCode.Conflict, "Username already taken")
    }

    fun phoneKey(p: String?): String? = p?.filter { it.isDigit() }?.takeLast(10)?.takeIf { it.length >= 6 }

    /** The owner's contacts: people from the owner's synced phone book and private-chat partners. */
    fun isContact(owner: User, otherId: Long): Boolean {
        val other = users[otherId] ?: return false
        if (phoneKey(other.dto.phone)?.let { it in owner.phoneBook } == true) return true
        return chats.values.any { it.type == "private" && owner.id in it.members && otherId in it.members }
    }

    fun contactsOf(owner: User): List<User> = users.values.filter {
        !it.deleted && it.id != owner.id && it.id !in owner.blocked && isContact(owner, it.id)
    }

    /** A privacy level ("everyone", "contacts", "nobody") of [owner] applied to [viewerId]. */
    fun allows(level: String, owner: User, viewerId: Long?): Boolean = when {
        viewerId == owner.id -> true
        viewerId != null && viewerId in owner.blocked -> false
        level == "everyone" -> true
        level == "contacts" -> viewerId != null && isContact(owner, viewerId)
        else -> false
    }

    /** [u] as [viewerId] may see it; the owner sees everything. */
    fun userDto(u: User, viewerId: Long?, role: String? = null): UserDto {
        val d = u.dto.copy(isOnline = hub.isOnline(u.id), lastSeen = u.lastSeen?.toString(), role = role,
            totpEnabled = u.totpSecret != null)
        if (u.deleted) return UserDto(id = u.id, displayName = "Deleted account", role = role)
        if (viewerId == u.id) return d
        return d.copy(
            email = null,
            phone = d.phone.takeIf { allows(d.whoSeesPhone, u, viewerId) },
            isOnline = d.isOnline && d.privacyOnline && allows(d.whoSeesOnline, u, viewerId),
            lastSeen = d.lastSeen.takeIf { d.privacyLastSeen && allows(d.whoSeesLastSeen, u, viewerId) },
            avatarUrl = d.avatarUrl.takeIf { allows(d.whoSeesPhoto, u, viewerId) },
            bio = d.bio.takeIf { allows(d.whoSeesBio, u, viewerId) } ?: "",
            totpEnabled = false,
            inviteCode = null,
        )
    }

    // ── chats and messages ──
    fun chatOf(id: Long, userId: Long): Chat {
        val c = chats[id] ?: notFound("Chat not found")
        if (userId !in c.members) notFound("Chat not found")
        return c
    }

    fun messageOf(chat: Chat, messageId: Long, userId: Long): Message {
        val m = messages[messageId]
        if (m == null || m.chatId != chat.id || !visible(m, userId)) notFound("Message not found")
        return m
    }

    fun visible(m: Message, userId: Long): Boolean {
        val mem = chats[m.chatId]?.members?.get(userId) ?: return false
        return userId !in m.hiddenFor && m.id > mem.clearedBefore && (m.delivered || m.senderId == userId)
    }

    fun chatMessages(chat: Chat, userId: Long) = messages.values.filter { it.chatId == chat.id && visible(it, userId) }

    fun readCount(m: Message): Int {
        val chat = chats[m.chatId] ?: return 0
        return chat.members.values.count { it.userId != m.senderId && it.lastReadId >= m.id }
    }

    fun messageDto(m: Message, viewerId: Long): MessageDto {
        val chat = chats[m.chatId]
        val reads = readCount(m)
        val hideMedia = m.viewOnce && viewerId != m.senderId
        val counts = m.reactions.entries.groupBy { it.value }
        return MessageDto(
            id = m.id, chatId = m.chatId, senderId = m.senderId, type = m.type, body = m.body,
            mediaUrl = m.mediaUrl.takeUnless { hideMedia }, thumbUrl = m.thumbUrl.takeUnless { hideMedia },
            mediaWidth = m.mediaWidth, mediaHeight = m.mediaHeight,
            replyToId = m.replyToId, replyToSenderId = m.replyToSenderId,
            forwardedFromId = m.forwardedFromId, forwardedFromName = m.forwardedFromName,
            isEncrypted = m.isEncrypted, editedAt = m.editedAt?.toString(), createdAt = m.createdAt.toString(),
            isRead = if (viewerId == m.senderId) reads > 0 else (chat?.members?.get(viewerId)?.lastReadId ?: 0) >= m.id,
            readCount = reads,
            channelViewCount = if (chat?.type == "channel") reads else null,
            sender = users[m.senderId]?.let { userDto(it, viewerId) },
            reactions = counts.map { (emoji, list) -> ReactionDto(emoji, list.size, list.any { it.key == viewerId }) },
            scheduledAt = m.scheduledAt?.toString(),
            mediaGroupId = m.mediaGroupId, albumIndex = m.albumIndex,
            isViewOnce = m.viewOnce,
            viewOnceOpened = if (!m.viewOnce) null
            else if (viewerId == m.senderId) m.viewOnceOpenedBy.isNotEmpty() else viewerId in m.viewOnceOpenedBy,
        )
    }

    fun chatDto(c: Chat, viewerId: Long): ChatDto {
        val me = c.members[viewerId]
        val visibleMsgs = if (me == null) emptyList() else chatMessages(c, viewerId).filter { it.delivered }
        val partner = if (c.type == "private") c.members.keys.firstOrNull { it != viewerId }?.let { users[it] } else null
        val pinId = me?.myPinnedMessageId ?: c.pinnedMessageId
        val pinned = pinId?.let { messages[it] }?.takeIf { me != null && visible(it, viewerId) }
        return ChatDto(
            id = c.id, type = if (c.isSecret && c.type == "private") "secret" else c.type,
            title = partner?.let { userDto(it, viewerId).displayName } ?: c.title,
            avatarUrl = partner?.let { userDto(it, viewerId).avatarUrl } ?: c.avatarUrl,
            members = c.members.values.mapNotNull { m -> users[m.userId]?.let { userDto(it, viewerId, m.role) } },
            lastMessage = visibleMsgs.lastOrNull()?.let { messageDto(it, viewerId) },
            unreadCount = visibleMsgs.count { it.senderId != viewerId && it.id > (me?.lastReadId ?: 0) },
            updatedAt = c.updatedAt.toString(),
            myRole = me?.role,
            mutedUntil = me?.mutedUntil?.toString(),
            isSecret = c.isSecret,
            pinnedMessageId = pinned?.id,
            pinnedMessage = pinned?.let { messageDto(it, viewerId) },
            pinnedForEveryone = pinned != null && me?.myPinnedMessageId == null,
            slug = c.slug,
            inviteLink = c.inviteToken?.let { inviteLink(it) },
            description = c.description,
            memberCount = c.members.size,
            isPinned = me?.pinned ?: false,
            isArchived = me?.archived ?: false,
        )
    }

    fun inviteLink(token: String) = "$publicBase/j/$token"

    /** Sends the chat, as each member sees it, to every member (or to [only]). */
    fun pushChat(c: Chat, only: Collection<Long> = c.members.keys) {
        only.forEach { uid -> hub.send(uid, "chat_updated", chatDto(c, uid)) }
    }
}
