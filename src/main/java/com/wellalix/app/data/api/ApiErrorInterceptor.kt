package com.wellalix.app.data.api

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

import org.json.JSONObject

/**
 * Сервер может ответить HTTP 200 с телом вида {"error":"User not found"} — такой ответ нельзя
 * парсить как список/профиль Retrofit и ломать UI.
 * Мы заменяем "успех" на ошибку авторизации с понятным текстом.
 */
class ApiErrorInterceptor : Interceptor {
    /**
     * Only a 2xx reply whose body is JSON or text is checked for an "error" field; error statuses
     * and every other body pass through unchanged.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) return response

        val body = response.body
        val ct = body?.contentType()

        val mime = (ct?.toString() ?: "").lowercase()
        val path = chain.request().url.encodedPath.lowercase()
        val isBinaryUpload =
            mime.startsWith("image/") ||
                mime.startsWith("video/") ||
                mime.startsWith("audio/") ||
                mime.contains("octet-stream") ||
                mime.contains("multipart/") ||
                path.contains("/uploads/") ||
                path.contains("/media")

        val isJsonOrPlainText = mime.contains("json") || mime.startsWith("text/")
        // Media, uploads and non-text bodies are returned before string() runs, so they are never
        // read whole into memory as a string.
        if (isBinaryUpload || !isJsonOrPlainText || body == null) {
            return response
        }

        // string() reads the body to the end, so every return below must carry a freshly built
        // body instead of the original.
        val raw = body.string()
        if (raw.isBlank()) {
            val replacement = "".toResponseBody(ct)
            return response.newBuilder().body(replacement).build()
        }

        return try {
            val json = JSONObject(raw)
            // A non-null "error" key counts as a failure only when no success marker (id, url,
            // accessToken, ok) appears beside it.
            if (json.has("error") && !json.isNull("error") && !json.has("id") && !json.has("url") && !json.has("accessToken") && !json.has("ok")) {
                val errMsg = json.optString("error", "Ошибка сервера")
                // The original JSON is kept as the body so the error text can still be read from
                // it downstream.
                response.newBuilder()
                    .code(401)
                    .message(errMsg)
                    .body(raw.toResponseBody(ct))
                    .build()
            } else {
                response.newBuilder().body(raw.toResponseBody(ct)).build()
            }
        } catch (_: Exception) {
            response.newBuilder().body(raw.toResponseBody(ct)).build()
        }
    }
}
