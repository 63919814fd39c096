/*
 * Turns a track id into a playable stream URL. It prefers a signed link built from direct download
 * info and falls back to the backend stream endpoint.
 */
package com.wellalix.app.data.ym

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.YmSignStreamRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * download-info → ymSignStream подписывает ссылку.
 * Иначе fallback: ymStream.
 */
object YmPlayUrlResolver {
    suspend fun resolve(api: QchatApi, trackId: String): String =
        withContext(Dispatchers.IO) {
            // Keeps only the part before the first colon, so "123:456" becomes "123". An empty id
            // throws before any network call, outside the fallback.
            val tid = trackId.trim().substringBefore(':').trim()
            require(tid.isNotEmpty()) { "trackId required" }
            // Any failure here, including a missing token or a blank signed URL, moves on to the
            // fallback.
            runCatching {
                val tok = api.ymAccessToken()
                val at = tok.accessToken.trim()
                require(at.isNotEmpty()) { "Нет токена Яндекса" }
                // A blank apiBase from the backend falls back to the fixed default.
                val base = tok.apiBase.ifBlank { "https://api.music.yandex.net" }
                val info = YmDirectClient.fetchDownloadInfo(at, tid, base)
                api.ymSignStream(
                    YmSignStreamRequest(
                        downloadInfoUrl = info.downloadInfoUrl,
                        codec = info.codec,
                        bitrateKbps = info.bitrateKbps,
                        preview = info.preview,
                    ),
                ).url.trim().ifBlank { error("empty signed url") }
            }.getOrElse { first ->
                val fallback = runCatching { api.ymStream(tid).url.trim() }.getOrElse { throw first }
                fallback.ifBlank { throw first }
            }
        }
}
