package com.wellalix.app.di

import android.content.Context
import androidx.room.Room
import com.wellalix.app.data.api.ApiErrorInterceptor
import com.wellalix.app.data.api.BackendUrl
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.QchatDatabase
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.model.AuthResponse
import com.wellalix.app.data.model.RefreshRequest
import com.wellalix.app.data.repository.ChatRepository
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * What AppModule (Java, so that dagger-compiler writes its factories) provides, built here in
 * Kotlin. Every URL comes from [BackendUrl].
 */
object AppProviders {
    private val JSON_MEDIA = "application/json".toMediaType()

    /**
     * Fields left at their default are not sent (kotlinx's default), so a null in a request such as
     * UpdateProfileRequest means "unchanged"; unknown response fields are skipped.
     */
    fun json(): Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    /** The app's client: the bearer token on each call, one refresh on a 401, and "200 with error" made an error. */
    fun okHttp(tokenStorage: TokenStorage, json: Json): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = tokenStorage.peekAccessToken()
            val req = chain.request()
            chain.proceed(
                if (token.isNullOrBlank() || req.header("Authorization") != null) req
                else req.newBuilder().header("Authorization", "Bearer $token").build(),
            )
        }
        .authenticator(RefreshAuthenticator(tokenStorage, json))
        .addInterceptor(ApiErrorInterceptor())
        .build()

    fun api(client: OkHttpClient, json: Json): QchatApi = Retrofit.Builder()
        .baseUrl(BackendUrl.api)
        .client(client)
        .addConverterFactory(json.asConverterFactory(JSON_MEDIA))
        .build()
        .create(QchatApi::class.java)

    fun database(context: Context): QchatDatabase =
        Room.databaseBuilder(context, QchatDatabase::class.java, ChatRepository.DB_NAME).build()

    fun appPreferences(context: Context): AppPreferences = AppPreferences(context)

    /**
     * On a 401, trades the refresh token for new tokens through auth/refresh and repeats the call
     * once. When another call has refreshed meanwhile, it repeats with the newer token instead.
     */
    private class RefreshAuthenticator(
        private val tokenStorage: TokenStorage,
        private val json: Json,
    ) : Authenticator {
        private val plain = OkHttpClient()

        override fun authenticate(route: Route?, response: Response): Request? {
            if (response.priorResponse != null) return null
            // A 401 from auth/* means wrong credentials or a dead refresh token, not an expired access token.
            if (response.request.url.encodedPath.contains("/api/auth/")) return null
            val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
            synchronized(this) {
                val current = tokenStorage.peekAccessToken()
                if (!current.isNullOrBlank() && current != sent) return response.request.withToken(current)
                val refresh = tokenStorage.peekRefreshToken()?.takeIf { it.isNotBlank() } ?: return null
                val call = Request.Builder()
                    .url(BackendUrl.api + "api/auth/refresh")
                    .post(json.encodeToString(RefreshRequest(refresh)).toRequestBody(JSON_MEDIA))
                    .build()
                val auth = runCatching {
                    plain.newCall(call).execute().use { r ->
                        if (!r.isSuccessful) null else json.decodeFromString<AuthResponse>(r.body!!.string())
                    }
                }.getOrNull() ?: return null
                tokenStorage.saveSession(auth.accessToken, auth.refreshToken, auth.user)
                return response.request.withToken(auth.accessToken)
            }
        }

        private fun Request.withToken(token: String) = newBuilder().header("Authorization", "Bearer $token").build()
    }
}
