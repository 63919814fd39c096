/*
 * Turns any Throwable from a network call into a short Russian message for the UI. message() first
 * sorts the exception by type. Host lookup and timeout failures map directly to a text. Other
 * IOExceptions are matched on their message text. An HttpException reads the "error" or "message"
 * field of its error body, localizes it, and otherwise falls back to a text chosen by status code.
 * Candidate strings are filtered through isJargon, and generic messages also through
 * isInternalThrowable, so raw status lines and class names do not reach the user; when nothing
 * passes, the caller's fallback is returned.
 */
package com.wellalix.app.data.api

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.json.JSONObject

import retrofit2.HttpException

object ApiErrors {
    /**
     * UnknownHostException and SocketTimeoutException are IOException subtypes, so their branches
     * must stay ahead of the generic IOException branch. An IOException whose text matches no
     * pattern falls through to the message check at the end.
     */
    fun message(t: Throwable, fallback: String = "Что-то пошло не так"): String {
        when (t) {
            is UnknownHostException -> return "Нет соединения с сервером"
            is SocketTimeoutException -> return "Сервер не отвечает. Попробуйте ещё раз"
            is IOException -> {
                val m = t.message.orEmpty()
                if (m.contains("Unable to resolve host", true) ||
                    m.contains("Failed to connect", true) ||
                    m.contains("Network is unreachable", true) ||
                    m.contains("Connection reset", true) ||
                    m.contains("Software caused connection abort", true)
                ) {
                    return "Нет соединения с сервером"
                }
                if (m.contains("timeout", true) || m.contains("timed out", true)) {
                    return "Сервер не отвечает. Попробуйте ещё раз"
                }
            }
            is HttpException -> {
                // The server's own text is used only if, after localization, it is not jargon. For
                // example, the body {"error":"Unauthorized"} becomes "Нужно войти заново" and is
                // returned.
                val body = parseErrorBody(t).orEmpty()
                if (body.isNotBlank()) {
                    val localized = localizeServerMessage(body)
                    if (!isJargon(localized)) return localized
                }
                return statusFallback(t.code(), fallback)
            }
        }
        // Messages starting with "HTTP " are skipped here, so a plain "HTTP 404 ..." text from a
        // non-HttpException yields the fallback rather than a status translation.
        val m = t.message?.trim().orEmpty()
        if (m.isNotBlank() && !isJargon(m) && !isInternalThrowable(m) &&
            !m.startsWith("HTTP ", true)
        ) {
            val m2 = localizeServerMessage(m)
            if (!isJargon(m2)) return m2
        }
        return fallback
    }

    /** Внутренние сообщения исключений клиента (классы, рефлексия), не показывать в UI */
    private fun isInternalThrowable(msg: String): Boolean {
        val s = msg.trim()
        return s.startsWith("java.", true) ||
            s.startsWith("kotlin.", true) ||
            s.startsWith("com/wellalix/", true) ||
            s.startsWith("com.wellalix.", true) ||
            s.contains("ClassNotFoundException", true) ||
            s.contains("NoClassDefFoundError", true) ||
            s.contains("ClassCastException", true) ||
            s.contains("ParameterizedType", true) ||
            s.contains("NoSuchMethodError", true) ||
            s.contains('/') && s.contains("ContactSync", true)
    }

    /** Технические строки вида "Unauthorized" или "HTTP 401" */
    private fun isJargon(msg: String): Boolean {
        val s = msg.trim()
        if (s.isEmpty()) return true
        // matches() must cover the whole trimmed string. "HTTP 500 Internal Server Error"
        // therefore counts as jargon, while "Server returned HTTP 500" does not.
        if (Regex("""(?i)HTTP\s*\d+.*""").matches(s)) return true
        if (s.equals("Unauthorized", true)) return true
        if (s.equals("Forbidden", true)) return true
        if (s.equals("Not Found", true)) return true
        if (s.equals("Bad Request", true)) return true
        if (s.equals("Internal Server Error", true)) return true
        if (s.equals("Too Many Requests", true)) return true
        if (Regex("""(?i)error\s*\d{3}""").matches(s)) return true
        return false
    }

    private fun parseErrorBody(t: HttpException): String? {
        // Any failure while reading the body is swallowed, so the result is an empty string and
        // the method returns null.
        val raw = runCatching { t.response()?.errorBody()?.string() }.getOrNull().orEmpty()
        if (raw.isBlank()) return null
        return runCatching {
            val json = JSONObject(raw)
            // optString returns "" for a missing key, and takeIf turns that into null, which lets
            // "message" be tried next.
            json.optString("error")?.takeIf { it.isNotBlank() }
                ?: json.optString("message")?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /**
     * The exact comparisons ignore case; the contains checks find a status code anywhere in the
     * text.
     */
    private fun localizeServerMessage(msg: String): String {
        return when {
            msg.equals("User not found", true) -> "Пользователь не найден"
            msg.equals("Cannot chat with yourself", true) -> "Нельзя написать самому себе"
            msg.equals("Chat not found", true) -> "Чат не найден"
            msg.equals("Invalid refresh token", true) -> "Сессия истекла. Войдите снова"
            msg.equals("Invalid or expired code", true) -> "Неверный или просроченный код"
            msg.equals("Unauthorized", true) -> "Нужно войти заново"
            msg.equals("Forbidden", true) -> "Нет доступа"
            msg.equals("Not found", true) -> "Не найдено"
            msg.equals("Bad Request", true) -> "Неверный запрос"
            msg.equals("Too Many Requests", true) -> "Слишком много запросов. Подождите немного"
            msg.contains("HTTP 400", true) -> "Неверный запрос"
            msg.contains("HTTP 404", true) -> "Не найдено"
            msg.contains("HTTP 403", true) -> "Нет доступа"
            msg.contains("HTTP 401", true) -> "Нужно войти заново"
            msg.contains("HTTP 408", true) -> "Сервер не отвечает. Попробуйте ещё раз"
            msg.contains("HTTP 429", true) -> "Слишком много запросов. Подождите немного"
            msg.contains("HTTP 500", true) || msg.contains("HTTP 502", true) || msg.contains("HTTP 503", true) ->
                "Ошибка сервера. Попробуйте позже"
            else -> {
                // This is reached for statuses not listed above. For example, "HTTP 409 Conflict"
                // yields code 409, which maps to "Конфликт данных".
                if (Regex("""HTTP \d+.*""", RegexOption.IGNORE_CASE).matches(msg)) {
                    fallbackFromHttpLine(msg)
                } else {
                    msg
                }
            }
        }
    }

    private fun fallbackFromHttpLine(msg: String): String {
        // A missing or non-numeric code becomes 0, and statusFallback maps 0 to the generic text.
        val code = Regex("""HTTP\s+(\d+)""", RegexOption.IGNORE_CASE)
            .find(msg)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
        return statusFallback(code, "Что-то пошло не так")
    }

    /**
     * Codes 500 through 599 share one message, and any unlisted code returns the given fallback.
     */
    private fun statusFallback(code: Int, fallback: String): String = when (code) {
        400 -> "Неверный запрос"
        401 -> "Нужно войти заново"
        403 -> "Нет доступа"
        404 -> "Не найдено"
        408 -> "Сервер не отвечает. Попробуйте ещё раз"
        409 -> "Конфликт данных"
        413 -> "Файл слишком большой"
        429 -> "Слишком много запросов. Подождите около 10 минут"
        in 500..599 -> "Ошибка сервера. Попробуйте позже"
        else -> fallback
    }
}
