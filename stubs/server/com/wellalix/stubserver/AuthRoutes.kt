/*
 * Stands for: the backend's accounts service (password, email codes, TOTP 2FA, tokens, sessions,
 * push-token registration) and, in MailOutbox, the mail service.
 */
package com.wellalix.stubserver

import com.wellalix.app.data.model.AuthMethodsResponse
import com.wellalix.app.data.model.AuthResponse
import com.wellalix.app.data.model.DeviceTokenRequest
import com.wellalix.app.data.model.ForgotPasswordRequest
import com.wellalix.app.data.model.GoogleAuthConfigResponse
import com.wellalix.app.data.model.LoginRequest
import com.wellalix.app.data.model.RefreshRequest
import com.wellalix.app.data.model.RegisterRequest
import com.wellalix.app.data.model.ResetPasswordRequest
import com.wellalix.app.data.model.RevokeSessionRequest
import com.wellalix.app.data.model.SendCodeRequest
import com.wellalix.app.data.model.SendCodeResponse
import com.wellalix.app.data.model.SessionDto
import com.wellalix.app.data.model.TotpCodeRequest
import com.wellalix.app.data.model.TotpSetupResponse
import com.wellalix.app.data.model.VerifyCodeRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.origin
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.File
import java.nio.ByteBuffer
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The mail service's stand-in: nothing is mailed; each code is appended to
 * `<data dir>/mail-outbox.log` and printed, and tests read it with [lastCode].
 */
class MailOutbox(dir: File) {
    val file = File(dir, "mail-outbox.log")
    private val last = java.util.concurrent.ConcurrentHashMap<String, String>()

    fun send(to: String, purpose: String, code: String) {
        last[to.lowercase()] = code
        val line = "${now()} to=$to purpose=$purpose code=$code"
        file.appendText(line + "\n")
        println("[mail] $line")
    }

    fun lastCode(to: String): String? = last[to.lowercase()]
}

/** RFC 6238 TOTP (HMAC-SHA1, 30 s, 6 digits) with base32 secrets, as authenticator apps use. */
object Totp {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun newSecret(): String {
        val bytes = ByteArray(20).also(rnd::nextBytes)
        val sb = StringBuilder()
        var buffer = 0; var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff); bits += 8
            while (bits >= 5) { sb.append(ALPHABET[(buffer shr (bits - 5)) and 31]); bits -= 5 }
        }
        if (bits > 0) sb.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        return sb.toString()
    }

    private fun decode(secret: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0; var bits = 0
        for (c in secret.uppercase().filter { it in ALPHABET }) {
            buffer = (buffer shl 5) or ALPHABET.indexOf(c); bits += 5
            if (bits >= 8) { out.write((buffer shr (bits - 8)) and 0xff); bits -= 8 }
        }
        return out.toByteArray()
    }

    fun code(secret: String, at: Instant = now()): String = codeAt(decode(secret), at.epochSecond / 30)

    private fun codeAt(key: ByteArray, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val o = h[h.size - 1].toInt() and 0xf
        val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return "%06d".format(bin % 1_000_000)
    }

    /** Accepts the current step and one on either side (clock drift). */
    fun verify(secret: String, code: String?): Boolean {
        val c = code?.trim() ?: return false
        val step = now().epochSecond / 30
        return (-1..1).any { codeAt(decode(secret), step + it) == c }
    }
}

/** The session of the bearer token (or the WebSocket's ?token=), if it is live. */
fun Store.sessionFor(call: ApplicationCall): Session? {
    val token = call.request.header("Authorization")?.removePrefix("Bearer ")?.trim()
        ?: call.request.queryParameters["token"] ?: return null
    val s = sessions.values.firstOrNull { it.access == token } ?: return null
    if (s.accessExpires.isBefore(now())) return null
    s.lastActiveAt = now()
    return s
}

/** The caller's session and user, or 401 `Unauthorized`. */
fun Store.auth(call: ApplicationCall): Pair<Session, User> {
    val s = sessionFor(call) ?: fail(HttpStatusCode.Unauthorized, "Unauthorized")
    val u = users[s.userId]?.takeIf { !it.deleted } ?: fail(HttpStatusCode.Unauthorized, "Unauthorized")
    checkNotBanned(u.id)
    return s to u
}

fun Store.me(call: ApplicationCall): User = auth(call).second

private fun Store.issue(s: Session): Session = s.apply {
    access = randomToken(); refresh = randomToken(32)
    accessExpires = now().plusSeconds(accessTtlSeconds)
}

fun Store.newSession(u: User, call: ApplicationCall, deviceName: String?, deviceModel: String?, platform: String?): Session {
    checkNotBanned(u.id)
    val s = Session(randomToken(9), u.id, deviceName, deviceModel, platform)
    s.ip = call.request.origin.remoteHost
    s.userAgent = call.request.header("User-Agent")
    sessions[s.id] = issue(s)
    return s
}

fun Store.authResponse(s: Session, u: User, isNew: Boolean = false) =
    AuthResponse(s.access, s.refresh, userDto(u, u.id), isNew)

/** Ends a session: its tokens stop working and its sockets get `session_revoked`. */
fun Store.endSession(s: Session) {
    sessions.remove(s.id)
    hub.revoke(s.id)
}

private fun Store.mailCode(email: String, purpose: String): Code {
    val code = Code("%06d".format(rnd.nextInt(1_000_000)), now().plusSeconds(600))
    codes[email.lowercase() to purpose] = code
    outbox.send(email, purpose, code.value)
    return code
}

/** Checks and uses up a mailed code. */
private fun Store.takeCode(email: String, purpose: String, value: String) {
    val key = email.trim().lowercase() to purpose
    val c = codes[key]
    if (c == null || c.expires.isBefore(now()) || c.value != value.trim()) badRequest("Invalid or expired code")
    codes.remove(key)
}

private fun checkEmail(email: String) {
    if (!Regex("[^@\\s]+@[^@\\s]+").matches(email.trim())) badRequest("Invalid email")
}

fun Route.authRoutes(store: Store) {
    post("/api/auth/register") {
        val r = call.receive<RegisterRequest>()
        call.respond(store.tx {
            checkEmail(r.email)
            if (r.password.length < 6) badRequest("Password is too short")
            if (r.displayName.isBlank()) badRequest("Name is required")
            if (userByEmail(r.email) != null) fail(HttpStatusCode.Conflict, "Email already registered")
            val u = newUser(r.email, Passwords.hash(r.password), r.displayName, r.username)
            authResponse(newSession(u, call, null, null, null), u, isNew = true)
        })
    }
    post("/api/auth/login") {
        val r = call.receive<LoginRequest>()
        call.respond(store.tx {
            val u = userByEmail(r.email)
            if (u == null || !Passwords.check(r.password, u.passHash)) fail(HttpStatusCode.Unauthorized, "Invalid email or password")
            u.totpSecret?.let { if (!Totp.verify(it, r.totpCode)) forbidden("2FA_REQUIRED") }
            authResponse(newSession(u, call, r.deviceName, r.deviceModel, r.platform), u)
        })
    }
    get("/api/auth/google-config") { call.respond(GoogleAuthConfigResponse(enabled = false)) }
    get("/api/auth/methods") {
        call.respond(AuthMethodsResponse(password = true, smsOtp = false, emailOtp = true, passwordReset = true))
    }
    post("/api/auth/google") { fail(HttpStatusCode.ServiceUnavailable, "Google sign-in is not available") }
    post("/api/auth/send-code") {
        val r = call.receive<SendCodeRequest>()
        call.respond(store.tx {
            if (r.type == "sms") badRequest("SMS codes are not available")
            checkEmail(r.target)
            val c = mailCode(r.target, "verify")
            SendCodeResponse(ok = true, message = "Code sent", expiresIn = c.expires.epochSecond - now().epochSecond)
        })
    }
    post("/api/auth/verify") {
        val r = call.receive<VerifyCodeRequest>()
        call.respond(store.tx {
            takeCode(r.target, "verify", r.code)
            val existing = userByEmail(r.target)
            val u = existing ?: newUser(r.target, null, r.displayName.ifBlank { r.target.substringBefore('@') }, r.username)
            authResponse(newSession(u, call, r.deviceName, r.deviceModel, r.platform), u, isNew = existing == null)
        })
    }
    post("/api/auth/forgot-password") {
        val r = call.receive<ForgotPasswordRequest>()
        call.respond(store.tx {
            checkEmail(r.email)
            // The same answer whether or not the account exists.
            if (userByEmail(r.email) != null) mailCode(r.email, "reset")
            SIMPLE_OK
        })
    }
    post("/api/auth/reset-password") {
        val r = call.receive<ResetPasswordRequest>()
        call.respond(store.tx {
            takeCode(r.email, "reset", r.code)
            if (r.newPassword.length < 6) badRequest("Password is too short")
            val u = userByEmail(r.email) ?: notFound("User not found")
            u.passHash = Passwords.hash(r.newPassword)
            sessions.values.filter { it.userId == u.id }.toList().forEach { endSession(it) }
            SIMPLE_OK
        })
    }
    post("/api/auth/refresh") {
        val r = call.receive<RefreshRequest>()
        call.respond(store.tx {
            val s = sessions.values.firstOrNull { it.refresh == r.refreshToken }
                ?: fail(HttpStatusCode.Unauthorized, "Invalid refresh token")
            val u = users[s.userId]?.takeIf { !it.deleted } ?: fail(HttpStatusCode.Unauthorized, "Invalid refresh token")
            r.deviceName?.let { s.deviceName = it }; r.deviceModel?.let { s.deviceModel = it }; r.platform?.let { s.platform = it }
            authResponse(issue(s), u)
        })
    }
    post("/api/auth/2fa/setup") {
        call.respond(store.tx {
            val u = me(call)
            if (u.totpSecret != null) fail(HttpStatusCode.Conflict, "2FA is already enabled")
            val secret = Totp.newSecret().also { u.pendingTotpSecret = it }
            TotpSetupResponse(secret, "otpauth://totp/${u.email}?secret=$secret&issuer=Messenger&digits=6&period=30")
        })
    }
    post("/api/auth/2fa/enable") {
        val r = call.receive<TotpCodeRequest>()
        call.respond(store.tx {
            val u = me(call)
            val secret = u.pendingTotpSecret ?: badRequest("Set up 2FA first")
            if (!Totp.verify(secret, r.code)) badRequest("Invalid or expired code")
            u.totpSecret = secret; u.pendingTotpSecret = null
            SIMPLE_OK
        })
    }
    post("/api/auth/2fa/disable") {
        val r = call.receive<TotpCodeRequest>()
        call.respond(store.tx {
            val u = me(call)
            val secret = u.totpSecret ?: badRequest("2FA is not enabled")
            if (!Totp.verify(secret, r.code)) badRequest("Invalid or expired code")
            u.totpSecret = null
            SIMPLE_OK
        })
    }

    // ── sessions ──
    get("/api/sessions") {
        call.respond(store.tx {
            val (cur, u) = auth(call)
            sessions.values.filter { it.userId == u.id }.sortedByDescending { it.lastActiveAt }.map {
                SessionDto(id = it.id, deviceName = it.deviceName, deviceModel = it.deviceModel, platform = it.platform,
                    ip = it.ip, userAgent = it.userAgent, lastActiveAt = it.lastActiveAt.toString(),
                    createdAt = it.createdAt.toString(), current = it.id == cur.id)
            }
        })
    }
    post("/api/sessions/revoke") {
        val r = call.receive<RevokeSessionRequest>()
        call.respond(store.tx {
            val (_, u) = auth(call)
            val s = sessions[r.token]?.takeIf { it.userId == u.id } ?: notFound("Session not found")
            endSession(s)
            OK
        })
    }
    post("/api/sessions/end-others") {
        call.respond(store.tx {
            val (cur, u) = auth(call)
            sessions.values.filter { it.userId == u.id && it.id != cur.id }.toList().forEach { endSession(it) }
            SIMPLE_OK
        })
    }

    // ── push tokens; removing one is the app's logout call, so it also ends the session ──
    post("/api/devices/token") {
        val r = call.receive<DeviceTokenRequest>()
        call.respond(store.tx {
            val (s, _) = auth(call)
            if (r.token.isBlank()) badRequest()
            sessions.values.forEach { it.pushTokens.remove(r.token) }
            s.pushTokens += r.token
            OK
        })
    }
    delete("/api/devices/token") {
        val r = call.receive<DeviceTokenRequest>()
        call.respond(store.tx {
            val (s, _) = auth(call)
            s.pushTokens.remove(r.token)
            endSession(s)
            OK
        })
    }
}
