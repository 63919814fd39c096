/*
 * Exposes sign-in state and account actions to the auth and profile screens by wrapping
 * AuthRepository calls in viewModelScope coroutines. Results reach the caller through callbacks as
 * a success flag and a message. Every successful login path allows presence, opens the WebSocket
 * with the new access token and starts push. Every sign-out path, whether local, server-revoked or
 * after account deletion, runs the same teardown: disconnect the socket, stop push, then log out
 * in the repository. The email OTP and password-reset flows are two steps that share state through
 * otpEmail and resetEmail, so the first step must run before the second.
 */
package com.wellalix.app.ui.auth

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.AuthMethodsResponse
import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.data.model.UpdateProfileStyleRequest
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.data.ws.WebSocketClient
import com.wellalix.app.notify.PushBootstrap
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import retrofit2.HttpException

@HiltViewModel
class AuthViewModel @Inject constructor(
    internal val authRepo: AuthRepository,
    private val chatRepo: ChatRepository,
    private val tokenStorage: TokenStorage,
    internal val wsClient: WebSocketClient,
    @ApplicationContext private val appContext: Context
) : ViewModel() {
    /**
     * Both flows start eagerly with a null initial value, so until the repository emits, observers
     * see null rather than a definite logged-in or logged-out state.
     */
    val isLoggedIn = authRepo.isLoggedIn.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val currentUser = authRepo.currentUser.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Holds a fixed default until refreshAuthMethods succeeds. A failed fetch leaves the current
     * value unchanged.
     */
    private val _authMethods = MutableStateFlow(AuthMethodsResponse(true, false, false, true))
    val authMethods: StateFlow<AuthMethodsResponse> = _authMethods.asStateFlow()

    init {
        refreshAuthMethods()
        viewModelScope.launch {
            // Each token change drives the socket: any non-null token connects and null
            // disconnects. This runs alongside the explicit connect calls in the login methods.
            tokenStorage.accessToken.collect { token ->
                if (token != null) {
                    wsClient.connect(token)
                } else {
                    wsClient.disconnect()
                }
            }
        }
        viewModelScope.launch {
            // The server ended this session: sign out locally.
            wsClient.sessionRevoked.collect {
                // Follows the same teardown order as logout().
                wsClient.disconnect()
                PushBootstrap.stopPushService(appContext)
                authRepo.logout()
            }
        }
    }

    /**
     * Only a successful response replaces the stored methods. Errors are dropped silently.
     */
    fun refreshAuthMethods() {
        viewModelScope.launch { authRepo.authMethods().onSuccess { _authMethods.value = it } }
    }

    fun refreshProfile() {
        viewModelScope.launch { authRepo.refreshProfile() }
    }

    /**
     * Set by forgotPassword and read by resetPassword. If resetPassword runs first, it stops at
     * its blank check.
     */
    var resetEmail: String = ""
    /**
     * Set by sendEmailCode and read by verifyEmailCode. The code is verified against whatever
     * address was sent last.
     */
    var otpEmail: String = ""

    fun sendEmailCode(email: String, onResult: (Boolean, String?) -> Unit) {
        otpEmail = email.trim().lowercase()
        viewModelScope.launch {
            // A transport-level success can still carry ok = false. In that case a blank server
            // message is replaced by the fallback text.
            authRepo.sendCode(otpEmail, "email")
                .onSuccess { resp ->
                    if (resp.ok) onResult(true, resp.message)
                    else onResult(false, resp.message.ifBlank { "Не удалось отправить код" })
                }
                .onFailure { e -> onResult(false, httpMessage(e, "Не удалось отправить код")) }
        }
    }

    /**
     * The callback receives success, whether the account was just created, and an error message.
     * The empty string means there is no message.
     */
    fun verifyEmailCode(code: String, onResult: (Boolean, Boolean, String?) -> Unit) {
        viewModelScope.launch {
            authRepo.verifyCode(otpEmail, "email", code)
                .onSuccess { resp ->
                    wsClient.setPresenceAllowed(true)
                    wsClient.connect(resp.accessToken)
                    PushBootstrap.afterLogin(appContext, chatRepo)
                    onResult(true, resp.isNewUser, "")
                }
                .onFailure { e -> onResult(false, false, httpMessage(e, "Неверный код")) }
        }
    }

    /**
     * The callback receives success, message and a needs-2FA flag. When TwoFactorRequiredException
     * is thrown, the screen is expected to call login again with totpCode filled in.
     */
    fun login(email: String, password: String, totpCode: String? = null, onResult: (Boolean, String?, Boolean) -> Unit) {
        viewModelScope.launch {
            authRepo.loginWith2FaCheck(email, password, totpCode)
                .onSuccess { wsClient.setPresenceAllowed(true)
                    wsClient.connect(it.accessToken)
                    PushBootstrap.afterLogin(appContext, chatRepo)
                    onResult(true, "", false) }
                .onFailure { e ->
                    when (e) {
                        is AuthRepository.TwoFactorRequiredException -> onResult(false, "2FA_REQUIRED", true)
                        else -> onResult(false, httpMessage(e, "Неверный email или пароль"), false)
                    }
                }
        }
    }

    /**
     * Mirrors login, but uses the Google ID token and the Google-specific fallback message.
     */
    fun loginWithGoogle(idToken: String, totpCode: String? = null, onResult: (Boolean, String?, Boolean) -> Unit) {
        viewModelScope.launch {
            authRepo.loginWithGoogle2FaCheck(idToken, totpCode)
                .onSuccess { wsClient.setPresenceAllowed(true)
                    wsClient.connect(it.accessToken)
                    PushBootstrap.afterLogin(appContext, chatRepo)
                    onResult(true, "", false) }
                .onFailure { e ->
                    when (e) {
                        is AuthRepository.TwoFactorRequiredException -> onResult(false, "2FA_REQUIRED", true)
                        else -> onResult(false, httpMessage(e, "Не удалось войти через Google"), false)
                    }
                }
        }
    }

    /**
     * On success, Google sign-in counts as enabled only when the server both enables it and
     * returns a non-blank clientId.
     */
    fun loadGoogleAuthEnabled(onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            authRepo.googleAuthConfig()
                .onSuccess { onResult(it.enabled && it.clientId.isNotBlank()) }
                .onFailure { onResult("YOUR_GOOGLE_WEB_CLIENT_ID".isNotBlank()) }
        }
    }

    /**
     * Registration logs the user straight in, running the same socket and push setup as login.
     */
    fun register(email: String, password: String, displayName: String, username: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            authRepo.register(email, password, displayName, username)
                .onSuccess { wsClient.setPresenceAllowed(true)
                    wsClient.connect(it.accessToken)
                    PushBootstrap.afterLogin(appContext, chatRepo)
                    onResult(true, "") }
                .onFailure { onResult(false, httpMessage(it, "Ошибка регистрации")) }
        }
    }

    fun forgotPassword(email: String, onResult: (Boolean, String?) -> Unit) {
        // Only trimmed, not lowercased, unlike otpEmail. When ok is false, the server message is
        // passed on as-is, even if it is blank.
        resetEmail = email.trim()
        viewModelScope.launch {
            authRepo.forgotPassword(resetEmail)
                .onSuccess { resp ->
                    if (resp.ok) onResult(true, resp.message)
                    else onResult(false, resp.message)
                }
                .onFailure { e -> onResult(false, httpMessage(e, "Не удалось отправить код на почту")) }
        }
    }

    fun resetPassword(code: String, newPassword: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            // The address is trimmed again here, and a blank one ends the call with an error
            // before any network request is made.
            val email = resetEmail.trim()
            if (email.isBlank()) {
                onResult(false, "Укажите email")
                return@launch
            }
            // Keeps only digits, so " 12-34 56" is sent as "123456".
            val digits = code.trim().filter { it.isDigit() }
            authRepo.resetPassword(email, digits, newPassword)
                .onSuccess { resp ->
                    if (resp.ok) onResult(true, resp.message)
                    else onResult(false, resp.message)
                }
                .onFailure { e -> onResult(false, httpMessage(e, "Не удалось сменить пароль")) }
        }
    }

    fun updateProfile(
        displayName: String,
        username: String,
        bio: String,
        statusText: String,
        phone: String,
        avatarUrl: String? = null,
        statusEmojiUrl: String? = null,
        nameColor: String? = null,
        avatarFrame: String? = null,
        namePlate: String? = null,
        profileLayout: String? = null,
        onResult: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            // The optional style fields are passed through unchanged, so null values reach the
            // request as null.
            val body = UpdateProfileRequest(
                displayName = displayName,
                username = username,
                bio = bio,
                statusText = statusText,
                phone = phone,
                statusEmojiUrl = statusEmojiUrl,
                avatarUrl = avatarUrl,
                nameColor = nameColor,
                avatarFrame = avatarFrame,
                namePlate = namePlate,
                profileLayout = profileLayout
            )
            // Errors go straight to ApiErrors.message and skip httpMessage, so the 401/429/403
            // texts below do not apply to profile saves.
            authRepo.updateProfile(body)
                .onSuccess { onResult(true, "") }
                .onFailure { onResult(false, ApiErrors.message(it, "Не удалось сохранить")) }
        }
    }

    fun updateProfileLayout(layout: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            // Sends a style request with only profileLayout set. updateProfileTheme does the same
            // with only profileTheme.
            authRepo.updateProfileStyle(UpdateProfileStyleRequest(profileLayout = layout))
                .onSuccess { onResult(true, "") }
                .onFailure { onResult(false, ApiErrors.message(it, "Не удалось сохранить стиль")) }
        }
    }

    fun updateProfileTheme(theme: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            authRepo.updateProfileStyle(UpdateProfileStyleRequest(profileTheme = theme))
                .onSuccess { onResult(true, "") }
                .onFailure { onResult(false, ApiErrors.message(it, "Не удалось сохранить тему")) }
        }
    }

    /**
     * The multipart part is built by the caller. This method only forwards it and maps the result
     * to the callback.
     */
    fun uploadAvatar(part: okhttp3.MultipartBody.Part, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            authRepo.uploadAvatar(part)
                .onSuccess { onResult(true, "") }
                .onFailure { onResult(false, ApiErrors.message(it, "Не удалось загрузить аватар")) }
        }
    }

    fun uploadProfileCover(part: okhttp3.MultipartBody.Part, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            authRepo.uploadProfileCover(part)
                .onSuccess { onResult(true, "") }
                .onFailure { onResult(false, ApiErrors.message(it, "Не удалось загрузить обложку")) }
        }
    }

    fun clearProfileCover(onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            authRepo.deleteProfileCover()
                .onSuccess { onResult(true, "") }
                .onFailure { onResult(false, ApiErrors.message(it, "Не удалось сбросить обложку")) }
        }
    }

    /**
     * Fire-and-forget: there is no callback, and the local teardown does not wait on any server
     * result.
     */
    fun logout() {
        viewModelScope.launch {
            wsClient.disconnect()
            PushBootstrap.stopPushService(appContext)
            authRepo.logout()
        }
    }

    fun deleteAccount(password: String, confirmation: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            // Teardown and local logout run only after the server confirms deletion. On failure
            // the session stays intact.
            authRepo.deleteAccount(password, confirmation)
                .onSuccess {
                    wsClient.disconnect()
                    PushBootstrap.stopPushService(appContext)
                    authRepo.logout()
                    onResult(true, "")
                }
                .onFailure { onResult(false, httpMessage(it, "Не удалось удалить аккаунт")) }
        }
    }

    /**
     * Checks status codes in a fixed order before falling back to ApiErrors.message. Every 401 is
     * reported with the wrong-credentials text, whichever call produced it.
     */
    private fun httpMessage(t: Throwable, fallback: String): String {
        if (t is HttpException) {
            if (t.code() == 401) return "Неверный email или пароль"
            if (t.code() == 429) return "Слишком много попыток. Подождите около 10 минут"
            if (t.code() == 403) {
                // The error body is read inside runCatching, so a missing or unreadable body
                // becomes an empty string. A 403 then falls through to the generic mapping.
                val body = runCatching { t.response()?.errorBody()?.string() }.getOrNull().orEmpty()
                // The check is case-insensitive: a 403 body containing "2fa" gives the 2FA prompt,
                // while any other 403 body goes to ApiErrors.message.
                if (body.contains("2FA", ignoreCase = true)) return "Введите код двухфакторной аутентификации"
            }
        }
        return ApiErrors.message(t, fallback)
    }
}
