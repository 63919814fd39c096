/*
 * Wraps the server API and local session storage for sign-up, sign-in, two-factor setup, password
 * reset, logout and profile edits. Each returned session or user is written into token storage, so
 * the exposed login and user flows update. The sign-in paths share deviceMeta for device name and
 * OS text, and claimPendingFriendInvite consumes a referral code that a deep link left in shared
 * preferences. Profile style fields live in an in-memory cache keyed by user id:
 * rememberProfileStyle fills it from server replies and applyCachedProfileStyle overlays it onto
 * users. An authoritative set marks ids whose cached style replaces user fields outright instead
 * of only filling gaps.
 */
package com.wellalix.app.data.repository

import android.content.Context
import android.os.Build
import coil.Coil
import coil.memory.MemoryCache
import com.google.firebase.messaging.FirebaseMessaging
import com.wellalix.app.crypto.E2ECrypto
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.ChatDao
import com.wellalix.app.data.local.MessageDao
import com.wellalix.app.data.local.PendingDao
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.AppVersionDto
import com.wellalix.app.data.model.AuthMethodsResponse
import com.wellalix.app.data.model.AuthResponse
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.DeleteAccountRequest
import com.wellalix.app.data.model.DeviceTokenRequest
import com.wellalix.app.data.model.ForgotPasswordRequest
import com.wellalix.app.data.model.GoogleAuthConfigResponse
import com.wellalix.app.data.model.GoogleLoginRequest
import com.wellalix.app.data.model.InviteClaimRequest
import com.wellalix.app.data.model.LoginRequest
import com.wellalix.app.data.model.ProfileStyleBatchRequest
import com.wellalix.app.data.model.ProfileStyleDto
import com.wellalix.app.data.model.RegisterRequest
import com.wellalix.app.data.model.ResetPasswordRequest
import com.wellalix.app.data.model.SendCodeRequest
import com.wellalix.app.data.model.SendCodeResponse
import com.wellalix.app.data.model.SimpleOkResponse
import com.wellalix.app.data.model.TotpCodeRequest
import com.wellalix.app.data.model.TotpSetupResponse
import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.data.model.UpdateProfileStyleRequest
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.model.VerifyCodeRequest
import com.wellalix.app.ui.components.resolveMediaUrl
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.deleteRecursively
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await
import okhttp3.MultipartBody
import retrofit2.HttpException

/**
 * One instance per injection graph, so the two style maps declared further down are shared by
 * every caller. They are kept only in memory and are emptied by logout.
 */
@Singleton
class AuthRepository @Inject constructor(
    private val api: QchatApi,
    private val tokenStorage: TokenStorage,
    private val messageDao: MessageDao,
    private val chatDao: ChatDao,
    private val pendingDao: PendingDao,
    private val appPreferences: AppPreferences,
    @ApplicationContext private val appContext: Context,
) {
    /**
     * Derived entirely from token storage, so it changes whenever saveSession or clear is called
     * there.
     */
    val isLoggedIn: Flow<Boolean> = tokenStorage.isLoggedIn()
    /**
     * The property getter would otherwise be named getCurrentUser and clash on the JVM with the
     * function of the same signature below.
     */
    @get:JvmName("currentUserFlow")
    val currentUser: Flow<UserDto?> = tokenStorage.currentUser
    /**
     * Returns the same flow as the property, for callers that use the function form.
     */
    fun getCurrentUser(): Flow<UserDto?> = currentUser

    /** Версия приложения с сервера. */
    suspend fun getAppVersion(): Result<AppVersionDto> = runCatching { api.getAppVersion() }
    suspend fun getSupportChat(): Result<ChatDto> = runCatching { api.getSupportChat() }

    /** Какие методы входа поддерживает сервер. */
    suspend fun authMethods(): Result<AuthMethodsResponse> = runCatching {
        api.authMethods()
    }

    suspend fun register(
        email: String,
        password: String,
        displayName: String?,
        username: String?,
    ): Result<AuthResponse> = runCatching {
        // The register request does not carry these values; they are used only by the follow-up
        // login below.
        val (deviceName, os) = deviceMeta()
        // Реферальный код из отложенной глубокой ссылки.
        val refCode: String? = appContext.getSharedPreferences(
            "qchat_deeplink", Context.MODE_PRIVATE
        ).getString("pending_ref", null)?.trim()?.takeIf { it.isNotBlank() }
        val refForServer = refCode
        // The session from the registration reply is saved first, so the user is signed in even if
        // the extra login fails.
        val res = api.register(RegisterRequest(email, password, displayName.orEmpty(), username.orEmpty()))
        tokenStorage.saveSession(res.accessToken, res.refreshToken, res.user)
        // Ошибка входа после регистрации не критична.
        runCatching {
            // A successful login replaces the stored session with one that was created with this
            // device's name and OS text.
            api.login(LoginRequest(email, password, deviceName, os, "android"))
        }.onSuccess { auth ->
            tokenStorage.saveSession(auth.accessToken, auth.refreshToken, auth.user)
        }
        // Если был реферал — клеймим инвайт на сервере. Ошибка клейма не мешает; ссылку всё равно сбрасываем.
        if (refForServer != null) {
            // A claim failure is swallowed, and the code is removed either way, so each stored
            // code is tried at most once.
            runCatching { api.claimInvite(InviteClaimRequest(refForServer)) }
            // Чистим pending_ref даже при неудаче клейма.
            appContext.getSharedPreferences("qchat_deeplink", Context.MODE_PRIVATE)
                .edit().remove("pending_ref").apply()
        }
        // Callers get the registration reply; the stored session may be the newer one from the
        // login above.
        res
    }

    /**
     * totpCode is null on a first attempt and carries the one-time code on a retry after
     * two-factor is requested.
     */
    suspend fun login(email: String, password: String, totpCode: String? = null): Result<AuthResponse> = runCatching {
        val (deviceName, os) = deviceMeta()
        val res = api.login(LoginRequest(email, password, deviceName, os, "android", totpCode))
        // The invite claim runs only after the new session is saved. A claim error cannot fail the
        // login, because the helper catches it.
        tokenStorage.saveSession(res.accessToken, res.refreshToken, res.user)
        // Если пользователь ранее установил приложение по реферальной ссылке — клеймим дружбу с владельцем.
        claimPendingFriendInvite()
        res
    }

    /** Параметры Google-входа. */
    suspend fun googleAuthConfig(): Result<GoogleAuthConfigResponse> = runCatching {
        // Returns the server's settings for signing in with Google, wrapped in Result.
        api.googleAuthConfig()
    }

    /**
     * Вход по ID-токену Google.
     */
    suspend fun loginWithGoogle(idToken: String, totpCode: String? = null): Result<AuthResponse> = runCatching {
        // Same flow as the email login, but it sends the Google ID token instead of the email and
        // password.
        val (deviceName, os) = deviceMeta()
        val res = api.loginGoogle(GoogleLoginRequest(idToken, deviceName, os, "android", totpCode))
        tokenStorage.saveSession(res.accessToken, res.refreshToken, res.user)
        claimPendingFriendInvite()
        res
    }

    /**
     * Turns a 403 reply whose error body contains the 2FA_REQUIRED marker into
     * TwoFactorRequiredException, so the caller can ask for a code and call again with totpCode.
     * For example, a 403 with body {"error":"2FA_REQUIRED"} becomes that exception. A 403 with any
     * other body, or a 401, is returned unchanged.
     */
    suspend fun loginWithGoogle2FaCheck(idToken: String, totpCode: String? = null): Result<AuthResponse> {
        val r = loginWithGoogle(idToken, totpCode)
        if (r.isSuccess) return r
        val ex = r.exceptionOrNull()
        if (ex is HttpException && ex.code() == 403) {
            // If reading the body fails, the result is an empty string, so the marker check is
            // simply false.
            val body = kotlin.runCatching { ex.response()?.errorBody()?.string() }.getOrNull().orEmpty()
            if (body.contains("2FA_REQUIRED")) {
                return Result.failure(TwoFactorRequiredException())
            }
        }
        return r
    }

    /**
     * После успешного логина: если в локальном хранилище остался pending_ref с реферальной ссылки —
     * клеймим дружбу с владельцем. Используется и email-login, и loginWithGoogle.
     */
    private suspend fun claimPendingFriendInvite() {
        val sp = appContext.getSharedPreferences("qchat_deeplink", Context.MODE_PRIVATE)
        // A missing or whitespace-only code ends the call before any request is sent.
        val code = sp.getString("pending_ref", null)?.trim()?.takeIf { it.isNotBlank() } ?: return
        // The outcome is ignored, and the code is removed on the next line even if the claim
        // failed.
        runCatching { api.claimInvite(InviteClaimRequest(code)) }
        sp.edit().remove("pending_ref").apply()
    }

    /**
     * Same 403 translation as the Google variant, applied to the email login.
     */
    suspend fun loginWith2FaCheck(email: String, password: String, totpCode: String? = null): Result<AuthResponse> {
        val r = login(email, password, totpCode)
        if (r.isSuccess) return r
        val ex = r.exceptionOrNull()
        if (ex is HttpException && ex.code() == 403) {
            val body = kotlin.runCatching { ex.response()?.errorBody()?.string() }.getOrNull().orEmpty()
            if (body.contains("2FA_REQUIRED")) {
                return Result.failure(TwoFactorRequiredException())
            }
        }
        return r
    }

    /**
     * The message equals the server marker, so it can be matched by text as well as by type.
     */
    class TwoFactorRequiredException : Exception("2FA_REQUIRED")

    /**
     * Passes the server's setup reply through unchanged, wrapped in Result.
     */
    suspend fun setupTotp(): Result<TotpSetupResponse> = runCatching { api.setupTotp() }

    /**
     * Sends the code as a TotpCodeRequest and wraps the server reply in Result.
     */
    suspend fun enableTotp(code: String): Result<SimpleOkResponse> = runCatching {
        api.enableTotp(TotpCodeRequest(code))
    }

    suspend fun disableTotp(code: String): Result<SimpleOkResponse> = runCatching {
        api.disableTotp(TotpCodeRequest(code))
    }

    /**
     * Метаданные устройства для записи в сессию (производитель; модель и версия платформы).
     */
    private fun deviceMeta(): Pair<String, String> {
        // Only the first character is upper-cased. For example, "xyz" becomes "Xyz".
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        val os = "Android ${Build.VERSION.RELEASE}"
        // The first value becomes the device name, and the second is sent as the OS field, so it
        // also includes the model. With model "M1" and release "14", the result is ("Xyz", "M1 ·
        // Android 14").
        return manufacturer to "$model \u00b7 $os"
    }

    /** Запросить код сброса пароля на почту. */
    suspend fun forgotPassword(email: String): Result<SimpleOkResponse> = runCatching {
        // Only asks the server to send a code; local state is not touched.
        api.forgotPassword(ForgotPasswordRequest(email))
    }

    /** Сбросить пароль по коду. */
    suspend fun resetPassword(email: String, code: String, newPassword: String): Result<SimpleOkResponse> = runCatching {
        api.resetPassword(ResetPasswordRequest(email, code, newPassword))
    }

    /** Отправить код подтверждения. */
    suspend fun sendCode(target: String, type: String): Result<SendCodeResponse> = runCatching {
        // type is passed through as given; this method does not check it.
        api.sendCode(SendCodeRequest(target, type))
    }

    /**
     * Подтвердить код, получить токены и сохранить сессию.
     */
    suspend fun verifyCode(
        target: String,
        type: String,
        code: String,
        displayName: String = "",
        username: String = "",
    ): Result<AuthResponse> = runCatching {
        // A code-based sign-in. displayName and username default to empty strings and are sent as
        // they are.
        val (deviceName, os) = deviceMeta()
        val res = api.verifyCode(
            VerifyCodeRequest(target, type, code, displayName, username, deviceName, os, "android")
        )
        // Saved as for a password login, but no pending invite is claimed on this path.
        tokenStorage.saveSession(res.accessToken, res.refreshToken, res.user)
        res
    }

    /**
     * Each cleanup step has its own runCatching, so one failure does not skip the rest. The token
     * is cleared last and outside runCatching.
     */
    suspend fun logout() {
        runCatching {
            // Runs while the session is still stored, so the push token can be unregistered before
            // the local data is wiped.
            val token = FirebaseMessaging.getInstance().token.await()
            if (!token.isNullOrBlank()) {
                api.removeDeviceToken(DeviceTokenRequest(token))
            }
        }
        runCatching { messageDao.clearAll() }
        runCatching { chatDao.clearAll() }
        runCatching { pendingDao.clearAll() }
        runCatching { appPreferences.clearAccountLocalData() }
        runCatching { E2ECrypto.clear(appContext) }
        runCatching { java.io.File(appContext.filesDir, "chat_downloads").deleteRecursively() }
        runCatching { java.io.File(appContext.filesDir, "pending_media").deleteRecursively() }
        // Without these two clears, the next account in the same process would see the previous
        // account's cached styles.
        profileStyleCache.clear()
        profileStyleAuthoritative.clear()
        tokenStorage.clear()
    }

    /**
     * The style is sent first through its own endpoint. Then the profile request is sent with
     * nameColor, avatarFrame and namePlate set to null. A failed style call yields null instead of
     * an error.
     */
    suspend fun updateProfile(req: UpdateProfileRequest): Result<UserDto> = runCatching {
        // Сначала сохраняем стиль отдельным запросом; его ошибка не прерывает обновление профиля.
        val styleRes = runCatching {
            api.updateProfileStyle(
                UpdateProfileStyleRequest(
                    nameColor = req.nameColor,
                    avatarFrame = req.avatarFrame,
                    namePlate = req.namePlate,
                    profileLayout = req.profileLayout,
                )
            )
        }.getOrNull()
        // Read before the update, so the support operator flag from the current session can be
        // carried over.
        val prevUser = tokenStorage.currentUser.first()
        var u = api.updateProfile(req.copy(nameColor = null, avatarFrame = null, namePlate = null))
        // Ответ может не содержать флага оператора поддержки — сохраняем его из текущей сессии.
        if (!u.isSupportOperator && prevUser?.isSupportOperator == true) {
            u = u.copy(isSupportOperator = true)
        }
        // Если сервер не вернул эмодзи-статус, подставляем отправленный.
        if (req.statusEmojiUrl != null && u.statusEmojiUrl.isNullOrBlank()) {
            // An empty sent status becomes null rather than being stored as blank.
            u = u.copy(statusEmojiUrl = req.statusEmojiUrl.takeIf { it.isNotBlank() })
        }
        if (styleRes != null) {
            // The style reply is stored as authoritative, and its blank fields become null on the
            // user, so a cleared field on the server clears it here too.
            rememberProfileStyle(u.id, styleRes, authoritative = true)
            u = u.copy(
                nameColor = styleRes.nameColor?.takeIf { it.isNotBlank() },
                avatarFrame = styleRes.avatarFrame?.takeIf { it.isNotBlank() },
                namePlate = styleRes.namePlate?.takeIf { it.isNotBlank() },
                profileLayout = styleRes.profileLayout?.takeIf { it.isNotBlank() },
                profileCoverUrl = styleRes.profileCoverUrl?.takeIf { it.isNotBlank() },
                profileTheme = styleRes.profileTheme?.takeIf { it.isNotBlank() },
            )
        } else {
            // Запрос стиля не удался — применяем отправленные поля; пустая строка означает сброс.
            if (req.nameColor != null || req.avatarFrame != null || req.namePlate != null || req.profileLayout != null) {
                // Used only when at least one of the four style fields was sent; a blank value
                // means that field is reset to null.
                val fallback = ProfileStyleDto(
                    nameColor = req.nameColor?.takeIf { it.isNotBlank() },
                    avatarFrame = req.avatarFrame?.takeIf { it.isNotBlank() },
                    namePlate = req.namePlate?.takeIf { it.isNotBlank() },
                    profileLayout = req.profileLayout?.takeIf { it.isNotBlank() },
                )
                rememberProfileStyle(u.id, fallback, authoritative = true)
                u = u.copy(
                    nameColor = fallback.nameColor,
                    avatarFrame = fallback.avatarFrame,
                    namePlate = fallback.namePlate,
                    profileLayout = fallback.profileLayout,
                )
            }
        }
        // Updates the stored user, so observers of currentUser get the merged result.
        tokenStorage.updateUser(u)
        u
    }

    suspend fun deleteAccount(password: String, confirmation: String): Result<SimpleOkResponse> = runCatching {
        // Only calls the server; local tokens and data are left unchanged.
        api.deleteAccount(DeleteAccountRequest(password, confirmation))
    }

    suspend fun uploadAvatar(part: MultipartBody.Part?): Result<UserDto> = runCatching {
        val prevUser = tokenStorage.currentUser.first()
        val oldAvatarUrl = prevUser?.avatarUrl
        // part may be null and is passed to the API as it is.
        var user = api.uploadAvatar(part)
        // Дописываем свежую метку времени, чтобы Coil перезагрузил аватарку, а не отдал её из кэша.
        val freshStamp = System.currentTimeMillis()
        // Any existing query is dropped. For example, "/m/a.jpg?v=2" becomes
        // "/m/a.jpg?t=1700000000000".
        user = user.copy(
            avatarUrl = user.avatarUrl?.let { url ->
                "${url.substringBefore('?')}?t=$freshStamp"
            },
        )
        if (!user.isSupportOperator && prevUser?.isSupportOperator == true) {
            user = user.copy(isSupportOperator = true)
        }
        // The user is stored before cache eviction, so a failed eviction cannot undo the new
        // avatar.
        tokenStorage.updateUser(user)
        // Cache cleanup failures are swallowed and do not fail the upload.
        runCatching {
            // Удаляем старую аватарку из памяти и дискового кэша Coil — с меткой ?t= и без неё.
            val loader = Coil.imageLoader(appContext)
            // Local content, file and blob URIs are skipped. Each remaining URL goes through
            // resolveMediaUrl, and a null result skips it.
            listOfNotNull(oldAvatarUrl)
                .filterNot { it.startsWith("content:") || it.startsWith("file:") || it.startsWith("blob:") }
                .forEach { rawUrl ->
                    val url = resolveMediaUrl(rawUrl) ?: return@forEach
                    loader.memoryCache?.remove(MemoryCache.Key(url))
                    loader.diskCache?.remove(url)
                    // For example, "/m/a.jpg?t=5" gives "/m/a.jpg", so entries under both the
                    // stamped and the bare key are removed.
                    val noStamp = url.substringBefore("?t=").substringBefore("&t=")
                    if (noStamp != url) {
                        loader.memoryCache?.remove(MemoryCache.Key(noStamp))
                        loader.diskCache?.remove(noStamp)
                    }
                }
        }
        user
    }

    /**
     * Подмешивает стили профиля пользователей одним пакетным запросом.
     * При ошибке запроса используются стили из кэша.
     */
    suspend fun mergeProfileStyles(users: List<UserDto>): List<UserDto> {
        // Duplicate ids are requested once, and an empty list returns the input with no request.
        val ids = users.map { it.id }.distinct()
        if (ids.isEmpty()) return users

        // A failed call and a null styles field are both treated as no data, and every user then
        // gets the cached style.
        val batchMap = runCatching { api.batchProfileStyles(ProfileStyleBatchRequest(ids)) }
            .getOrNull()
            ?.styles
        if (batchMap == null) {
            return users.map { applyCachedProfileStyle(it) }
        }
        // The map is keyed by string ids; keys that do not parse as numbers are not cached, but
        // they are still matched by string below.
        for ((idStr, st) in batchMap) {
            idStr.toLongOrNull()?.let { rememberProfileStyle(it, st, authoritative = true) }
        }
        // Users present in the batch get all six fields replaced, with blank turned into null.
        // Users absent from it fall back to the cache.
        return users.map { u ->
            val st = batchMap[u.id.toString()]
            if (st == null) applyCachedProfileStyle(u)
            else u.copy(
                nameColor = st.nameColor?.takeIf { it.isNotBlank() },
                avatarFrame = st.avatarFrame?.takeIf { it.isNotBlank() },
                namePlate = st.namePlate?.takeIf { it.isNotBlank() },
                profileLayout = st.profileLayout?.takeIf { it.isNotBlank() },
                profileCoverUrl = st.profileCoverUrl?.takeIf { it.isNotBlank() },
                profileTheme = st.profileTheme?.takeIf { it.isNotBlank() },
            )
        }
    }

    // Последний известный стиль профиля по id пользователя, хранится в памяти.
    private val profileStyleCache = java.util.concurrent.ConcurrentHashMap<Long, com.wellalix.app.data.model.ProfileStyleDto>()

    /** Пользователи, чей стиль подтверждён сервером — их кэш перекрывает поля пользователя целиком. */
    private val profileStyleAuthoritative = java.util.concurrent.ConcurrentHashMap.newKeySet<Long>()
    /**
     * Без [authoritative] новый стиль дополняет сохранённый, а null игнорируется.
     * С [authoritative]=true стиль перезаписывает кэш; null сохраняется как пустой стиль.
     */
    fun rememberProfileStyle(userId: Long, style: com.wellalix.app.data.model.ProfileStyleDto?, authoritative: Boolean = false) {
        // A null style is ignored unless authoritative. An authoritative null stores an empty
        // style, so the user's style fields are later cleared.
        if (style == null) {
            if (authoritative) {
                profileStyleCache[userId] = ProfileStyleDto()
                profileStyleAuthoritative.add(userId)
            }
            return
        }
        // Blank values are normalised to null before any caching.
        val nc = style.nameColor?.takeIf { it.isNotBlank() }
        val af = style.avatarFrame?.takeIf { it.isNotBlank() }
        val np = style.namePlate?.takeIf { it.isNotBlank() }
        val pl = style.profileLayout?.takeIf { it.isNotBlank() }
        val cover = style.profileCoverUrl?.takeIf { it.isNotBlank() }
        val theme = style.profileTheme?.takeIf { it.isNotBlank() }
        // An authoritative write replaces the whole entry, including nulls, and marks the id.
        if (authoritative) {
            profileStyleCache[userId] = ProfileStyleDto(nc, af, np, pl, cover, theme)
            profileStyleAuthoritative.add(userId)
            return
        }
        // For example, if the cache holds nameColor "red" and the new style has only avatarFrame
        // "gold", the merged entry holds both. This call does not remove an authoritative mark
        // that is already set.
        val prev = profileStyleCache[userId]
        // Непустые поля нового стиля перекрывают сохранённые, пустые берутся из прошлой записи.
        val merged = ProfileStyleDto(
            nameColor = nc ?: prev?.nameColor,
            avatarFrame = af ?: prev?.avatarFrame,
            namePlate = np ?: prev?.namePlate,
            profileLayout = pl ?: prev?.profileLayout,
            profileCoverUrl = cover ?: prev?.profileCoverUrl,
            profileTheme = theme ?: prev?.profileTheme,
        )
        // When every field is null, nothing is written, so a previous entry survives and no empty
        // entry is created.
        val hasAny = merged.nameColor != null || merged.avatarFrame != null ||
            merged.namePlate != null || merged.profileLayout != null ||
            merged.profileCoverUrl != null || merged.profileTheme != null
        if (hasAny) profileStyleCache[userId] = merged
    }

    // Подмешиваем сохранённые стили в пользователя.
    fun applyCachedProfileStyle(user: UserDto): UserDto {
        // Without a cache entry the user is returned unchanged.
        val st = profileStyleCache[user.id] ?: return user
        // Authoritative ids take every cached field, even null. For example, a user with nameColor
        // "blue" and an empty authoritative entry gets null.
        if (profileStyleAuthoritative.contains(user.id)) {
            return user.copy(
                nameColor = st.nameColor,
                avatarFrame = st.avatarFrame,
                namePlate = st.namePlate,
                profileLayout = st.profileLayout,
                profileCoverUrl = st.profileCoverUrl,
                profileTheme = st.profileTheme,
            )
        }
        // For other ids, the user's own non-null values win, and the cache only fills nulls.
        return user.copy(
            nameColor = user.nameColor ?: st.nameColor,
            avatarFrame = user.avatarFrame ?: st.avatarFrame,
            namePlate = user.namePlate ?: st.namePlate,
            profileLayout = user.profileLayout ?: st.profileLayout,
            profileCoverUrl = user.profileCoverUrl ?: st.profileCoverUrl,
            profileTheme = user.profileTheme ?: st.profileTheme,
        )
    }

    fun applyCachedProfileStyles(users: List<UserDto>): List<UserDto> =
        users.map { applyCachedProfileStyle(it) }

    /**
     * A chat with no members is returned as the same instance.
     */
    fun applyCachedStylesToChat(chat: ChatDto): ChatDto {
        if (chat.members.isEmpty()) return chat
        return chat.copy(members = applyCachedProfileStyles(chat.members))
    }

    suspend fun refreshProfile(): Result<UserDto> = runCatching {
        // A failure here fails the whole refresh, and the stored user is left untouched.
        val me = api.getMe()
        // Стиль профиля запрашиваем отдельно; его ошибка не прерывает обновление.
        val style = runCatching { api.getProfileStyle() }.getOrNull()
        // If the style request fails, the last cached style is applied, so the stored user keeps
        // its known look.
        val merged = if (style != null) {
            rememberProfileStyle(me.id, style, authoritative = true)
            me.copy(
                nameColor = style.nameColor?.takeIf { it.isNotBlank() },
                avatarFrame = style.avatarFrame?.takeIf { it.isNotBlank() },
                namePlate = style.namePlate?.takeIf { it.isNotBlank() },
                profileLayout = style.profileLayout?.takeIf { it.isNotBlank() },
                profileCoverUrl = style.profileCoverUrl?.takeIf { it.isNotBlank() },
                profileTheme = style.profileTheme?.takeIf { it.isNotBlank() },
            )
        } else {
            applyCachedProfileStyle(me)
        }
        tokenStorage.updateUser(merged)
        merged
    }

    suspend fun updateProfileStyle(req: com.wellalix.app.data.model.UpdateProfileStyleRequest): Result<com.wellalix.app.data.model.ProfileStyleDto> =
        runCatching {
            // An API failure ends the call before anything is cached or stored.
            val style = api.updateProfileStyle(req)
            // With no signed-in user, the server style is returned without caching.
            val self = tokenStorage.currentUser.first() ?: return@runCatching style
            // The theme comes from the reply, then from the request, then from the current user.
            // For example, if the reply's theme is blank and the request has "dark", the result is
            // "dark".
            val theme = style.profileTheme?.takeIf { it.isNotBlank() } ?: req.profileTheme?.takeIf { it.isNotBlank() } ?: self.profileTheme
            // The chosen theme is written into the copy that is cached and returned, but only when
            // the reply lacked one.
            val patched = if (theme != null && style.profileTheme.isNullOrBlank()) style.copy(profileTheme = theme) else style
            rememberProfileStyle(self.id, patched, authoritative = true)
            // Blank reply fields keep the user's previous values on the stored user, while the
            // theme is always the value chosen above.
            val nextUser = self.copy(
                nameColor = patched.nameColor?.takeIf { it.isNotBlank() } ?: self.nameColor,
                avatarFrame = patched.avatarFrame?.takeIf { it.isNotBlank() } ?: self.avatarFrame,
                namePlate = patched.namePlate?.takeIf { it.isNotBlank() } ?: self.namePlate,
                profileLayout = patched.profileLayout?.takeIf { it.isNotBlank() } ?: self.profileLayout,
                profileCoverUrl = patched.profileCoverUrl?.takeIf { it.isNotBlank() } ?: self.profileCoverUrl,
                profileTheme = theme,
            )
            tokenStorage.updateUser(nextUser)
            patched
        }

    suspend fun uploadProfileCover(part: MultipartBody.Part?): Result<com.wellalix.app.data.model.ProfileStyleDto> = runCatching {
        // Uploads the cover, then stamps its URL the same way as the avatar, so the new image is
        // not served from cache.
        val style = api.uploadProfileCover(part)
        val self = tokenStorage.currentUser.first() ?: return@runCatching style
        val freshStamp = System.currentTimeMillis()
        // Метка ?t= заставляет заново загрузить обложку, а не брать её из кэша.
        val coverUrl = style.profileCoverUrl?.let { url ->
            "${url.substringBefore('?')}?t=$freshStamp"
        }
        val patched = if (coverUrl != null) style.copy(profileCoverUrl = coverUrl) else style
        // Stored as authoritative, so every other style field in the reply replaces the cached
        // one.
        rememberProfileStyle(self.id, patched, authoritative = true)
        // Only the cover changes on the stored user; its other style fields are left as they were.
        val nextUser = self.copy(profileCoverUrl = patched.profileCoverUrl?.takeIf { it.isNotBlank() })
        tokenStorage.updateUser(nextUser)
        patched
    }

    suspend fun deleteProfileCover(): Result<com.wellalix.app.data.model.ProfileStyleDto> = runCatching {
        val empty = api.deleteProfileCover()
        // With no signed-in user, the server reply is returned without touching the cache.
        val self = tokenStorage.currentUser.first() ?: return@runCatching empty
        // The reply is cached as authoritative, and the stored user's cover is cleared whatever
        // the reply contains.
        rememberProfileStyle(self.id, empty, authoritative = true)
        tokenStorage.updateUser(self.copy(profileCoverUrl = null))
        empty
    }
}
