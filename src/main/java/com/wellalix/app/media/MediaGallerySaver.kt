package com.wellalix.app.media

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.wellalix.app.ui.components.resolveMediaUrl
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Сохранение в системную галерею / Загрузки.
 * Фото при необходимости перекодируются в JPEG (в том числе HEIC), GIF сохраняется как есть.
 * SVG / HTML и JSON от сервера не записываем; байты проверяются до и после записи в MediaStore.
 */
@Singleton
class MediaGallerySaver @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttp: OkHttpClient,
) {
    sealed class Result {
        data class Ok(val uri: Uri?) : Result()
        data class Err(val message: String) : Result()
    }

    /**
     * Every failure comes back as Result.Err and is never thrown.
     */
    suspend fun saveLocalFile(
        file: File,
        mimeHint: String,
        displayNameHint: String,
    ): Result = withContext(Dispatchers.IO) {
        runCatching {
            val raw = file.readBytes()
            if (raw.isEmpty()) error("Пустой файл")
            val (normalized, sniffed) = normalizeImageBytes(raw, mimeHint, file.name)
            val name = ensureExtension(displayNameHint, sniffed.ext)
            insertAndWrite(sniffed.mime, name, normalized)
        }.fold({ Result.Ok(it) }, { Result.Err(it.message ?: "Не удалось сохранить") })
    }

    /**
     * @param messageId — если файл уже в [LocalMediaCache], сохранить без повторной скачки.
     */
    suspend fun saveFromUrl(
        url: String,
        mimeHint: String,
        displayNameHint: String,
        messageId: Long? = null,
        onProgress: ((Int) -> Unit)? = null,
    ): Result = withContext(Dispatchers.IO) {
        runCatching {
            if (url.startsWith("content://") || url.startsWith("file:")) {
                val uri = Uri.parse(url)
                val raw = if (url.startsWith("file:")) {
                    File(uri.path ?: error("Некорректный путь файла"))
                        .takeIf { it.isFile }
                        ?.readBytes()
                        ?: error("Не удалось прочитать файл")
                } else {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error("Не удалось прочитать файл")
                }
                if (raw.isEmpty()) error("Пустой файл")
                if (looksLikeHtmlOrJson(raw)) error("Сервер вернул не медиафайл")
                val sniffed = sniffMime(raw, mimeHint, displayNameHint)
                if (sniffed.kind == MediaKind.UNKNOWN) error("Неизвестный формат файла")
                // An image hint alone is enough to enter the image path. normalizeImageBytes then
                // decides whether the bytes are re-encoded.
                if (
                    sniffed.kind == MediaKind.IMAGE || isHeicLike(sniffed, raw) ||
                    mimeHint.startsWith("image/")
                ) {
                    val (normalized, sniffed2) = normalizeImageBytes(
                        raw,
                        sniffed.mime,
                        displayNameHint,
                    )
                    // GIF bytes are saved unchanged, so they skip the bounds check.
                    if (
                        sniffed2.kind == MediaKind.IMAGE &&
                        sniffed2.ext != "gif" &&
                        !imageBoundsOk(normalized)
                    ) {
                        error("Не удалось обработать фото для галереи")
                    }
                    val name = ensureExtension(displayNameHint, sniffed2.ext)
                    onProgress?.invoke(100)
                    insertAndWrite(sniffed2.mime, name, normalized)
                } else {
                    // Non-image media are written as received and must pass isDecodableMedia
                    // first.
                    if (!isDecodableMedia(raw, sniffed)) error("Файл повреждён — попробуйте ещё раз")
                    val name = ensureExtension(displayNameHint, sniffed.ext)
                    onProgress?.invoke(100)
                    insertAndWrite(sniffed.mime, name, raw)
                }
            } else {
                val resolved = resolveMediaUrl(url) ?: error("Некорректный URL")
                val cached = LocalMediaCache.resolve(messageId, resolved)
                    ?.let { ref ->
                        when {
                            // A file: reference with no path counts as no cache hit.
                            ref.startsWith("file:") -> File(Uri.parse(ref).path ?: return@let null)
                            else -> File(ref)
                        }
                    }
                    ?.takeIf { it.isFile && it.length() > 32L }
                // A cache hit that does not yield Result.Ok, including a thrown exception, falls
                // through to a network download.
                if (cached != null) {
                    // Ошибка сохранения из кэша — переходим к скачиванию
                    runCatching { saveLocalFile(cached, mimeHint, displayNameHint) }.getOrNull().also {
                        if (it is Result.Ok) onProgress?.invoke(100)
                    }.let { result ->
                        if (result is Result.Ok) return@runCatching result.uri
                    }
                }
                val req = Request.Builder().url(resolved).get().build()
                okHttp.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    val body = resp.body ?: error("Пустой ответ")
                    // contentLength() is -1 when the length is unknown. Zero or less falls back to
                    // a 64 KiB initial buffer.
                    val declared = body.contentLength().coerceAtLeast(-1L)
                    var read = 0L
                    // This only sets the initial capacity, capped at 32 MiB. The stream grows past
                    // it for larger bodies.
                    val out = ByteArrayOutputStream(
                        when {
                            declared <= 0L -> 64 * 1024
                            declared > 32 * 1024 * 1024L ->
                                32 * 1024 * 1024
                            else -> declared.toInt()
                        },
                    )
                    val buf = ByteArray(32 * 1024)
                    body.byteStream().use { stream ->
                        while (true) {
                            val n = stream.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            read += n
                            if (declared > 0L) {
                                // Progress is capped at 99 so that 100 is reported only just
                                // before insertAndWrite. Example: 1.5 MB of 2 MB gives 75, and a
                                // body longer than declared still reports 99.
                                onProgress?.invoke(
                                    ((read * 100) / declared).toInt().coerceIn(0, 99),
                                )
                            } else {
                                // -1 means the total size is unknown, so progress is
                                // indeterminate.
                                onProgress?.invoke(-1)
                            }
                        }
                    }
                    val raw = out.toByteArray()
                    if (raw.isEmpty()) error("Пустой файл")
                    val contentEncoding = resp.header("Content-Encoding")?.trim().orEmpty()
                    // The 85% rule is skipped when Content-Encoding is set, because the declared
                    // length then counts encoded bytes. Example: if 1,000,000 bytes are declared,
                    // anything under 850,000 received fails and 850,000 passes.
                    if (declared > 0L && contentEncoding.isEmpty() && raw.size < (declared * 0.85).toLong()) {
                        error("Файл скачался не полностью (${raw.size}/$declared)")
                    }
                    // MIME parameters are dropped, so "image/png; charset=x" becomes "image/png".
                    val ctype = resp.header("Content-Type")?.substringBefore(';')?.trim().orEmpty()
                    if (
                        ctype.startsWith("text/") ||
                        ctype.contains("json") ||
                        looksLikeHtmlOrJson(raw)
                    ) {
                        error("Сервер вернул не медиафайл")
                    }
                    val nameHint = resolved.substringAfterLast('/')
                    // The server Content-Type takes priority over mimeHint when it is present. The
                    // sniffing name comes from the last URL segment, while the saved name still
                    // comes from displayNameHint.
                    val sniffed = sniffMime(raw, ctype.ifBlank { mimeHint }, nameHint)
                    if (sniffed.kind == MediaKind.UNKNOWN) error("Неизвестный формат файла")
                    if (
                        sniffed.kind == MediaKind.IMAGE ||
                        isHeicLike(sniffed, raw) ||
                        mimeHint.startsWith("image/") ||
                        ctype.startsWith("image/")
                    ) {
                        val (normalized, sniffed2) = normalizeImageBytes(
                            raw,
                            sniffed.mime,
                            nameHint,
                        )
                        if (
                            sniffed2.kind == MediaKind.IMAGE &&
                            sniffed2.ext != "gif" &&
                            !imageBoundsOk(normalized)
                        ) {
                            error("Не удалось обработать фото для галереи")
                        }
                        onProgress?.invoke(100)
                        insertAndWrite(
                            sniffed2.mime,
                            ensureExtension(displayNameHint, sniffed2.ext),
                            normalized,
                        )
                    } else {
                        if (!isDecodableMedia(raw, sniffed)) error("Файл повреждён — попробуйте ещё раз")
                        val name = ensureExtension(displayNameHint, sniffed.ext)
                        onProgress?.invoke(100)
                        insertAndWrite(sniffed.mime, name, raw)
                    }
                }
            }
        }.fold({ Result.Ok(it) }, { Result.Err(it.message ?: "Не удалось сохранить") })
    }

    private fun isValidMediaFile(file: File, mimeHint: String): Boolean {
        if (!file.isFile || file.length() < 32L) return false
        return runCatching {
            val raw = file.readBytes()
            if (looksLikeHtmlOrJson(raw)) return@runCatching false
            val sniffed = sniffMime(raw, mimeHint, file.name)
            sniffed.kind != MediaKind.UNKNOWN && isDecodableMedia(raw, sniffed)
        }.getOrDefault(false)
    }

    private fun insertAndWrite(mime: String, displayName: String, bytes: ByteArray): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // RELATIVE_PATH and IS_PENDING exist only from Android Q onward. The folder picked
            // here follows the same MIME-prefix order as the collection below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    when {
                        mime.startsWith("video/") ->
                            "${Environment.DIRECTORY_MOVIES}/Qchat"
                        mime.startsWith("audio/") ->
                            "${Environment.DIRECTORY_MUSIC}/Qchat"
                        mime.startsWith("image/") ->
                            "${Environment.DIRECTORY_PICTURES}/Qchat"
                        else -> "${Environment.DIRECTORY_DOWNLOADS}/Qchat"
                    },
                )
                // IS_PENDING = 1 hides the item from other apps until the bytes are written. The
                // update after the write clears it.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        // The target collection is chosen by MIME prefix. Anything that is not video, audio or
        // image goes to Downloads, or to the Files collection before Q.
        val collection = when {
            mime.startsWith("video/") ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
            mime.startsWith("audio/") ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
            mime.startsWith("image/") ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }
            else ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    @Suppress("DEPRECATION")
                    MediaStore.Files.getContentUri("external")
                }
        }
        val resolver: ContentResolver = context.contentResolver
        val uri = resolver.insert(collection, values) ?: error("MediaStore insert failed")
        try {
            resolver.openOutputStream(uri)?.use { out ->
                out.write(bytes)
                out.flush()
            } ?: error("Cannot open output")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                values.put(MediaStore.MediaColumns.SIZE, bytes.size.toLong())
                resolver.update(uri, values, null, null)
            } else {
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(uri.path ?: displayName),
                    arrayOf(mime),
                    null,
                )
            }
            // The file is read back through the provider to confirm what was stored. Fewer than 32
            // bytes, or a non-GIF image whose bounds cannot be read, throws and so deletes the
            // row.
            val verify = resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("Галерея не смогла прочитать файл")
            if (verify.size < 32) error("Галерея получила пустой файл")
            if (mime.startsWith("image/") && mime != "image/gif" && !imageBoundsOk(verify)) {
                error("Файл в галерее повреждён — попробуйте ещё раз")
            }
            return uri
        } catch (e: Throwable) {
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }

    private suspend fun normalizeImageBytes(
        bytes: ByteArray,
        mimeHint: String,
        nameHint: String,
    ): Pair<ByteArray, Sniffed> {
        // Bytes that are neither an image, HEIC-like, nor hinted as image/ pass through unchanged.
        val sniffed = sniffMime(bytes, mimeHint, nameHint)
        if (
            sniffed.kind != MediaKind.IMAGE &&
            !isHeicLike(sniffed, bytes) &&
            !mimeHint.startsWith("image/")
        ) {
            return bytes to sniffed
        }
        // GIF is never re-encoded.
        if (sniffed.ext == "gif" || sniffed.mime == "image/gif") {
            return bytes to sniffed
        }
        if (looksLikeSvg(bytes)) {
            error("SVG нельзя сохранить в галерею — откройте как фото")
        }
        // Уже валидный JPEG с EOI — без перекодирования
        if (
            (sniffed.ext == "jpg" || sniffed.ext == "jpeg") &&
            imageBoundsOk(bytes) &&
            hasJpegEoi(bytes)
        ) {
            // A JPEG saved under the "jpeg" extension is reported as "jpg".
            return bytes to Sniffed("image/jpeg", "jpg", MediaKind.IMAGE)
        }
        // Валидный PNG — без перекодирования
        if (sniffed.ext == "png" && imageBoundsOk(bytes) && hasPngIend(bytes)) {
            return bytes to sniffed
        }
        // HEIC/HEIF — сначала пробуем перекодировать в JPEG через транскодер
        if (
            isHeicLike(sniffed, bytes) ||
            sniffed.ext == "heic" ||
            sniffed.mime.contains("heic")
        ) {
            // For HEIC the transcoder runs first. If it returns null, encodeGalleryJpeg is tried
            // next and then the transcoder again below.
            encodeViaCoil(bytes, sniffed)?.let { jpeg ->
                return jpeg to Sniffed("image/jpeg", "jpg", MediaKind.IMAGE)
            }
        }
        encodeGalleryJpeg(bytes)?.let { gallery ->
            return gallery to Sniffed("image/jpeg", "jpg", MediaKind.IMAGE)
        }
        encodeViaCoil(bytes, sniffed)?.let { jpeg ->
            return jpeg to Sniffed("image/jpeg", "jpg", MediaKind.IMAGE)
        }
        // This is the last resort: the original bytes are kept only if their bounds decode.
        if (!imageBoundsOk(bytes)) {
            error("Не удалось обработать фото для галереи")
        }
        // A non-image MIME becomes image/jpeg and a blank extension becomes "jpg".
        return bytes to sniffed.copy(
            mime = sniffed.mime.takeIf { it.startsWith("image/") } ?: "image/jpeg",
            ext = sniffed.ext.ifBlank { "jpg" },
            kind = MediaKind.IMAGE,
        )
    }

    private suspend fun encodeViaCoil(bytes: ByteArray, sniffed: Sniffed): ByteArray? {
        val ext = when {
            sniffed.ext in listOf("heic", "heif", "jpg", "jpeg", "png", "webp", "gif") ->
                sniffed.ext
            isHeicLike(sniffed, bytes) -> "heic"
            else -> "jpg"
        }
        // The extension follows the sniffed type, falling back to "heic" or "jpg". The temp file
        // is always removed in finally.
        val tmp = File(context.cacheDir, "save_norm_${System.currentTimeMillis()}.$ext")
        return try {
            tmp.writeBytes(bytes)
            val out = HeicTranscoder.toJpegFile(context, tmp) ?: return null
            val converted = out.readBytes()
            runCatching { out.delete() }
            // A result under 32 bytes or with unreadable bounds returns null, so the caller moves
            // on to its next option.
            if (converted.size < 32 || !imageBoundsOk(converted)) null else converted
        } finally {
            tmp.delete()
        }
    }
}
