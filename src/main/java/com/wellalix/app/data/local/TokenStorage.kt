/*
 * All instances share the session state through stateFor. It returns the cached flow when given
 * the same SharedPreferences object, and otherwise loads the session from the "qchat_session"
 * preferences. Every change goes through write, which commits to disk under a lock on prefs and
 * then publishes the new session to the flow. The public flows map that one state and drop
 * repeats, and the peek methods read its current value without suspending.
 */
package com.wellalix.app.data.local

import android.content.Context
import android.content.SharedPreferences
import com.wellalix.app.data.model.UserDto
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The signed-in session: access and refresh tokens and the current user. Kept in SharedPreferences
 * and mirrored in one in-process flow, so the instances that media code builds with
 * `TokenStorage(context)` see what the injected one writes.
 */
@Singleton
class TokenStorage @Inject constructor(@ApplicationContext context: Context) {

    /**
     * A single value, so the tokens and the user always change together in the flow.
     */
    private data class Session(val accessToken: String?, val refreshToken: String?, val user: UserDto?)

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("qchat_session", Context.MODE_PRIVATE)
    private val state: MutableStateFlow<Session> = stateFor(prefs)

    /**
     * Because repeats are dropped, updateUser re-emits currentUser but not accessToken when the
     * token is unchanged.
     */
    val accessToken: Flow<String?> = state.map { it.accessToken }.distinctUntilChanged()
    @get:JvmName("currentUserFlow")
    val currentUser: Flow<UserDto?> = state.map { it.user }.distinctUntilChanged()
    @get:JvmName("userIdFlow")
    val userId: Flow<Long?> = state.map { it.user?.id }.distinctUntilChanged()

    /**
     * A blank token counts as logged out, the same as a missing one.
     */
    fun isLoggedIn(): Flow<Boolean> = state.map { !it.accessToken.isNullOrBlank() }.distinctUntilChanged()
    fun getUserId(): Flow<Long?> = userId
    fun getCurrentUser(): Flow<UserDto?> = currentUser

    suspend fun getAccessToken(): String? = peekAccessToken()

    /** Non-suspending read, for interceptors and players that add the bearer header. */
    fun peekAccessToken(): String? = state.value.accessToken

    fun peekRefreshToken(): String? = state.value.refreshToken

    fun saveSession(accessToken: String, refreshToken: String, user: UserDto) =
        write(Session(accessToken, refreshToken, user))

    /**
     * Reads the current session and writes the copy under the same lock that write takes, which
     * the JVM allows to re-enter, so a concurrent saveSession or clear cannot be lost.
     */
    fun updateUser(user: UserDto) = synchronized(prefs) { write(state.value.copy(user = user)) }

    /**
     * Putting null removes the keys, so a new instance loads a session with null tokens and no
     * user.
     */
    fun clear() = write(Session(null, null, null))

    private fun write(session: Session) {
        synchronized(prefs) {
            // commit writes to disk synchronously before the flow changes, so any session a reader
            // sees from the flow has already been saved.
            prefs.edit()
                .putString(KEY_ACCESS, session.accessToken)
                .putString(KEY_REFRESH, session.refreshToken)
                .putString(KEY_USER, session.user?.let { json.encodeToString(it) })
                .commit()
            state.value = session
        }
    }

    private companion object {
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_USER = "user_json"
        /**
         * Unknown JSON keys are ignored and invalid values fall back to defaults, so user JSON
         * stored under an older UserDto shape still decodes.
         */
        val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

        /** One flow per preferences file instance; a new Application (a new test) reads afresh. */
        var shared: Pair<SharedPreferences, MutableStateFlow<Session>>? = null

        @Synchronized
        fun stateFor(prefs: SharedPreferences): MutableStateFlow<Session> {
            // Compares by identity; getSharedPreferences returns the same object for the same name
            // within a process, so every instance finds the cached flow.
            shared?.let { (p, s) -> if (p === prefs) return s }
            val user = prefs.getString(KEY_USER, null)
                ?.let { runCatching { json.decodeFromString<UserDto>(it) }.getOrNull() }
            val s = MutableStateFlow(Session(prefs.getString(KEY_ACCESS, null), prefs.getString(KEY_REFRESH, null), user))
            // A different prefs object, such as one from a new test Application, replaces the
            // cache.
            shared = prefs to s
            return s
        }
    }
}
