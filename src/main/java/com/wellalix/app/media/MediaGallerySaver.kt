/*
 * Saves media into the device's shared storage through MediaStore: a local file, a content or file
 * URI, or an HTTP URL is read fully into memory, its real type is sniffed from leading bytes, and
 * images are normalized (GIF and complete JPEG or PNG kept, other formats re-encoded to JPEG, SVG
 * refused). The bytes are inserted into the Video, Audio, Images or Downloads collection chosen by
 * MIME prefix, then read back, and the entry is deleted if that check fails. Text, HTML and JSON
 * payloads are rejected before writing, and failures come back as Err rather than exceptions. The
 * Compose helper at the end wraps saveFromUrl with a 90-second timeout, overlay progress and
 * toasts, and reports one message to the caller.
 */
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
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.wellalix.app.ui.components.resolvePlayableMediaUrl
import dagger.hilt.android.EntryPointAccessors
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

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
    /**
     * Outcome of a save: Ok carries the inserted MediaStore URI; Err carries the thrown error's
     * message or a fixed fallback text.
     */
    sealed class Result {
        data class Ok(val uri: Uri?) : Result()
        data class Err(val message: String) : Result()
    }

    /**
     * Reads the whole file on the IO dispatcher, normalizes it as an image and inserts it; any
     * thrown error, including the empty-file check, becomes Err. Normalization returns non-image
     * input unchanged, so video or audio files pass through with their sniffed MIME, and unlike
     * saveFromUrl no HTML/JSON or decodability check is made here.
     */
    suspend fun saveLocalFile(
        file: File,
        mimeHint: String,
        displayNameHint: String,
    ): Result = withContext(Dispatchers.IO) {
        runCatching {
            val raw = file.readBytes()
            if (raw.isEmpty()) error("Пустой файл")
            // The extension fallback in sniffMime looks at the file's own name, while the saved
            // name comes from displayNameHint plus the sniffed extension.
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
                    // For file: URIs the path must name an existing regular file; a directory or a
                    // missing path ends in the same read error.
                    File(uri.path ?: error("Некорректный путь файла"))
                        .takeIf { it.isFile }
                        ?.readBytes()
                        ?: error("Не удалось прочитать файл")
                } else {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error("Не удалось прочитать файл")
                }
                if (raw.isEmpty()) error("Пустой файл")
                // Bodies that start with an HTML or JSON marker are rejected before any type
                // detection.
                if (looksLikeHtmlOrJson(raw)) error("Сервер вернул не медиафайл")
                val sniffed = sniffMime(raw, mimeHint, displayNameHint)
                if (sniffed.kind == MediaKind.UNKNOWN) error("Неизвестный формат файла")
                // The image branch is taken when the bytes sniff as an image, look like HEIC, or
                // the caller's hint says image; normalization can still hand non-image bytes back
                // unchanged.
                if (
                    sniffed.kind == MediaKind.IMAGE || isHeicLike(sniffed, raw) ||
                    mimeHint.startsWith("image/")
                ) {
                    // Normalization re-sniffs with sniffed.mime as the hint, so the MIME and
                    // extension written come from sniffed2, which is image/jpeg whenever the bytes
                    // were re-encoded.
                    val (normalized, sniffed2) = normalizeImageBytes(
                        raw,
                        sniffed.mime,
                        displayNameHint,
                    )
                    // GIFs skip the bounds check because they are kept byte for byte; every other
                    // image must yield a positive width and height from a bounds-only decode.
                    if (
                        sniffed2.kind == MediaKind.IMAGE &&
                        sniffed2.ext != "gif" &&
                        !imageBoundsOk(normalized)
                    ) {
                        error("Не удалось обработать фото для галереи")
                    }
                    val name = ensureExtension(displayNameHint, sniffed2.ext)
                    // Progress jumps straight to 100 for local sources because there is no
                    // download to report.
                    onProgress?.invoke(100)
                    insertAndWrite(sniffed2.mime, name, normalized)
                } else {
                    // Video and audio only get a minimum-size check here (512 and 256 bytes), not
                    // a real decode.
                    if (!isDecodableMedia(raw, sniffed)) error("Файл повреждён — попробуйте ещё раз")
                    val name = ensureExtension(displayNameHint, sniffed.ext)
                    onProgress?.invoke(100)
                    insertAndWrite(sniffed.mime, name, raw)
                }
            } else {
                // A null from resolveMediaUrl ends in Err before any cache lookup or request.
                val resolved = resolveMediaUrl(url) ?: error("Некорректный URL")
                // A cached copy is used only if it is a regular file longer than 32 bytes; a file:
                // reference without a path yields null and falls back to downloading.
                val cached = LocalMediaCache.resolve(messageId, resolved)
                    ?.let { ref ->
                        when {
                            ref.startsWith("file:") -> File(Uri.parse(ref).path ?: return@let null)
                            else -> File(ref)
                        }
                    }
                    ?.takeIf { it.isFile && it.length() > 32L }
                if (cached != null) {
                    // Ошибка сохранения из кэша — переходим к скачиванию
                    runCatching { saveLocalFile(cached, mimeHint, displayNameHint) }.getOrNull().also {
                        if (it is Result.Ok) onProgress?.invoke(100)
                    }.let { result ->
                        if (result is Result.Ok) return@runCatching result.uri
                    }
                }
                val req = Request.Builder().url(resolved).get().build()
                // execute blocks the thread, which is why the whole function runs on
                // Dispatchers.IO; use closes the response on every path, including errors.
                okHttp.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    val body = resp.body ?: error("Пустой ответ")
                    // contentLength is -1 when unknown; coerceAtLeast keeps any other negative at
                    // -1, so the checks below only need declared > 0.
                    val declared = body.contentLength().coerceAtLeast(-1L)
                    var read = 0L
                    // Initial capacity follows the declared size but is clamped: 64 KiB when
                    // unknown or zero and at most 32 MiB. For example, a declared 5,000,000 bytes
                    // presizes exactly, while a declared 100 MiB starts at 32 MiB and grows as
                    // needed.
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
                            // ensureActive lets the caller's timeout or a cancelled scope stop the
                            // loop between reads; it runs before the end-of-stream check, so
                            // cancellation is seen even on the last read.
                            ensureActive()
                            if (n < 0) break
                            out.write(buf, 0, n)
                            read += n
                            // With a known length, progress is read*100/declared clamped to 0–99,
                            // leaving 100 for after the write. For example, 1,500,000 of 3,000,000
                            // bytes reports 50, and more bytes than declared still reports 99.
                            // With no length, every chunk reports -1.
                            if (declared > 0L) {
                                onProgress?.invoke(
                                    ((read * 100) / declared).toInt().coerceIn(0, 99),
                                )
                            } else {
                                onProgress?.invoke(-1)
                            }
                        }
                    }
                    val raw = out.toByteArray()
                    if (raw.isEmpty()) error("Пустой файл")
                    val contentEncoding = resp.header("Content-Encoding")?.trim().orEmpty()
                    // A body shorter than 85% of the declared length counts as truncated: 800,000
                    // of 1,000,000 bytes fails, since the threshold is 850,000. The check is
                    // skipped when the length is unknown or any Content-Encoding header is
                    // present.
                    if (declared > 0L && contentEncoding.isEmpty() && raw.size < (declared * 0.85).toLong()) {
                        error("Файл скачался не полностью (${raw.size}/$declared)")
                    }
                    val ctype = resp.header("Content-Type")?.substringBefore(';')?.trim().orEmpty()
                    if (
                        ctype.startsWith("text/") ||
                        ctype.contains("json") ||
                        looksLikeHtmlOrJson(raw)
                    ) {
                        error("Сервер вернул не медиафайл")
                    }
                    // The last path segment of the resolved URL is only the name hint for
                    // extension fallback; the saved name still comes from displayNameHint.
                    val nameHint = resolved.substringAfterLast('/')
                    // The server's Content-Type takes priority over the caller's hint, which is
                    // used only when the header is missing or blank.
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

    /**
     * Creates a MediaStore row, writes the bytes, publishes the row and reads it back. On any
     * failure after the insert, the row is deleted and the error rethrown, so a failed save leaves
     * no partial entry. Both the collection and, on API 29 and later, the relative folder are
     * chosen by MIME prefix: video, audio, image, otherwise Downloads.
     */
    private fun insertAndWrite(mime: String, displayName: String, bytes: ByteArray): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // RELATIVE_PATH and IS_PENDING exist only from API 29 (Q); marking the row pending
            // keeps it hidden from other apps until the write completes.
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
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        // API 29 and later address the primary external volume explicitly; older versions use the
        // legacy external content URIs, with non-media types going to the generic Files table.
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
        // A null insert fails before the try, so there is no row to delete in that case.
        val uri = resolver.insert(collection, values) ?: error("MediaStore insert failed")
        try {
            resolver.openOutputStream(uri)?.use { out ->
                out.write(bytes)
                out.flush()
            } ?: error("Cannot open output")
            // On Q and later, clearing IS_PENDING and recording SIZE publishes the entry; older
            // versions instead ask the media scanner to index it, without waiting for a callback.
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
            // The read-back confirms the provider serves what was written: fewer than 32 bytes, or
            // a non-GIF image that fails the bounds decode, throws and triggers the delete below.
            val verify = resolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("Галерея не смогла прочитать файл")
            if (verify.size < 32) error("Галерея получила пустой файл")
            if (mime.startsWith("image/") && mime != "image/gif" && !imageBoundsOk(verify)) {
                error("Файл в галерее повреждён — попробуйте ещё раз")
            }
            return uri
        } catch (e: Throwable) {
            // Errors from the delete are swallowed so that the original failure is what
            // propagates.
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }

    /**
     * Returns gallery-ready bytes paired with their final type, trying the cheapest option first.
     * Non-images and GIFs pass unchanged and SVG throws; a JPEG with its end marker or a PNG with
     * its IEND chunk is kept if its bounds decode. HEIC goes to the transcoder first, then any
     * image is re-encoded through BitmapFactory, then the transcoder is tried again. If every
     * encoder fails, the original bytes are kept only when their bounds decode, with the MIME
     * defaulting to image/jpeg and the extension to jpg.
     */
    private suspend fun normalizeImageBytes(
        bytes: ByteArray,
        mimeHint: String,
        nameHint: String,
    ): Pair<ByteArray, Sniffed> {
        val sniffed = sniffMime(bytes, mimeHint, nameHint)
        if (
            sniffed.kind != MediaKind.IMAGE &&
            !isHeicLike(sniffed, bytes) &&
            !mimeHint.startsWith("image/")
        ) {
            return bytes to sniffed
        }
        // GIF is kept as is because decoding it into a single Bitmap would keep only one frame.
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
            // The returned type is normalized to image/jpeg and jpg even when the sniffed
            // extension was jpeg.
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
            // A null here falls through to the generic re-encode rather than failing.
            encodeViaCoil(bytes, sniffed)?.let { jpeg ->
                return jpeg to Sniffed("image/jpeg", "jpg", MediaKind.IMAGE)
            }
        }
        // For HEIC this runs only after the transcoder returned null, and it succeeds only if
        // BitmapFactory can decode the bytes.
        encodeGalleryJpeg(bytes)?.let { gallery ->
            return gallery to Sniffed("image/jpeg", "jpg", MediaKind.IMAGE)
        }
        // This is the last encoder attempt, reached for images the platform decoder rejected; for
        // HEIC it repeats the earlier transcoder call.
        encodeViaCoil(bytes, sniffed)?.let { jpeg ->
            return jpeg to Sniffed("image/jpeg", "jpg", MediaKind.IMAGE)
        }
        if (!imageBoundsOk(bytes)) {
            error("Не удалось обработать фото для галереи")
        }
        return bytes to sniffed.copy(
            mime = sniffed.mime.takeIf { it.startsWith("image/") } ?: "image/jpeg",
            ext = sniffed.ext.ifBlank { "jpg" },
            kind = MediaKind.IMAGE,
        )
    }

    /**
     * Writes the bytes to a timestamped cache file whose extension reflects the sniffed type,
     * passes it to HeicTranscoder.toJpegFile and returns the bytes of the file it produces. It
     * returns null when there is no output, the output is under 32 bytes, or its bounds do not
     * decode. The input temp file is deleted in finally on every path; exceptions from the write
     * or the transcoder propagate to saveFromUrl's runCatching.
     */
    private suspend fun encodeViaCoil(bytes: ByteArray, sniffed: Sniffed): ByteArray? {
        val ext = when {
            // Known image extensions are kept so the temp file name matches its content; other
            // types that look like HEIC get .heic, and the rest get .jpg.
            sniffed.ext in listOf("heic", "heif", "jpg", "jpeg", "png", "webp", "gif") ->
                sniffed.ext
            isHeicLike(sniffed, bytes) -> "heic"
            else -> "jpg"
        }
        val tmp = File(context.cacheDir, "save_norm_${System.currentTimeMillis()}.$ext")
        return try {
            tmp.writeBytes(bytes)
            val out = HeicTranscoder.toJpegFile(context, tmp) ?: return null
            val converted = out.readBytes()
            runCatching { out.delete() }
            if (converted.size < 32 || !imageBoundsOk(converted)) null else converted
        } finally {
            tmp.delete()
        }
    }
}

private fun looksLikeSvg(bytes: ByteArray): Boolean {
    // Each of the first 96 bytes is cast to a char, leading whitespace is skipped and case is
    // ignored; a match needs an svg root tag, or an XML declaration with an svg tag inside that
    // window.
    val head = bytes.take(96).map { it.toInt().toChar() }.joinToString("").trimStart().lowercase(Locale.ROOT)
    return (head.startsWith("<?xml") && head.contains("<svg")) || head.startsWith("<svg")
}

/** Re-encodes the image as JPEG, downsampling so the longest side stays within 4096 px. */
private fun encodeGalleryJpeg(bytes: ByteArray): ByteArray? {
    // Inputs under 32 bytes are rejected without decoding, the same minimum used by the other
    // checks.
    if (bytes.size < 32) return null
    return runCatching {
        val bounds = BitmapFactory.Options()
        var sample = 1
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A bounds decode that yields no size means the platform cannot read the format; null lets
        // the caller try another encoder.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        val maxSide = maxOf(bounds.outWidth, bounds.outHeight)
        // The sample size doubles until the longest side divided by it is at most 4096: a
        // 10,000-px side gives 4, because 10,000/2 = 5,000 is still too large and 10,000/4 = 2,500
        // is not.
        while (maxSide / sample > 4096) sample *= 2
        val opts = BitmapFactory.Options()
        opts.inSampleSize = sample
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@runCatching null
        try {
            // The buffer is presized to the input size divided by the sample, capped at 8 MiB
            // (8,388,608 bytes); it still grows if needed.
            val out = ByteArrayOutputStream((bytes.size / sample).coerceAtMost(8_388_608))
            // Encodes at quality 92; a failed compress, or output under 32 bytes, returns null.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out) || out.size() < 32) {
                null
            } else {
                out.toByteArray()
            }
        } finally {
            // Recycling in finally frees the decoded pixels on both the success and failure paths.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }.getOrNull()
}

private fun isHeicLike(sniffed: Sniffed, bytes: ByteArray): Boolean {
    // A sniffed MIME containing heic or heif in any case, or an extension of exactly heic or heif,
    // is enough without looking at the bytes.
    if (sniffed.mime.contains("heic", true) || sniffed.mime.contains("heif", true) ||
        sniffed.ext == "heic" || sniffed.ext == "heif"
    ) {
        return true
    }
    // Fewer than 12 bytes cannot hold the box size, the ftyp tag and a four-character brand.
    if (bytes.size < 12) return false
    // ISO BMFF "ftyp" box followed by the major brand
    if (bytes[4] == 'f'.code.toByte() && bytes[5] == 't'.code.toByte() &&
        bytes[6] == 'y'.code.toByte() && bytes[7] == 'p'.code.toByte()
    ) {
        val brand = String(bytes, 8, 4, Charsets.US_ASCII).lowercase(Locale.ROOT)
        // Only the heic, heix, mif1 and msf1 brands count here; heif and hevc brands count only
        // through the sniffed type, which sniffMime sets to image/heic for them.
        return brand == "heic" || brand == "heix" || brand == "mif1" || brand == "msf1"
    }
    return false
}

private fun looksLikeHtmlOrJson(bytes: ByteArray): Boolean {
    // Same byte-to-char reading as looksLikeSvg, but over 64 bytes: a doctype or html tag, or a
    // leading { or [ after whitespace, counts as a page or JSON payload.
    val head = bytes.take(64).map { it.toInt().toChar() }.joinToString("").trimStart().lowercase(Locale.ROOT)
    return head.startsWith("<!doctype") || head.startsWith("<html") || head.startsWith("{") || head.startsWith("[")
}

private fun imageBoundsOk(bytes: ByteArray): Boolean {
    // Decodes only the header via inJustDecodeBounds, so no pixels are allocated; fewer than 32
    // bytes, an unreadable format or a thrown exception gives false.
    if (bytes.size < 32) return false
    return runCatching {
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        opts.outWidth > 0 && opts.outHeight > 0
    }.getOrDefault(false)
}

/** Looks for the JPEG end-of-image marker (FF D9) within the last 8 KiB. */
private fun hasJpegEoi(bytes: ByteArray): Boolean {
    // The scan starts at size-2 so that i+1 stays in range, and walks back at most 8192 bytes from
    // the end; for a 5,000-byte file, stop is 0 and the whole file is searched. A marker followed
    // by more than that much trailing data is not found.
    val stop = (bytes.size - 8192).coerceAtLeast(0)
    for (i in bytes.size - 2 downTo stop) {
        if (bytes[i] == 0xFF.toByte() && bytes[i + 1] == 0xD9.toByte()) return true
    }
    return false
}

/** Looks for the PNG "IEND" chunk within the last 8 KiB. */
private fun hasPngIend(bytes: ByteArray): Boolean {
    val stop = (bytes.size - 8192).coerceAtLeast(0)
    // Starts at size-8 because a complete PNG ends with the IEND tag followed by a four-byte CRC;
    // arrays under 8 bytes scan nothing and return false.
    for (i in bytes.size - 8 downTo stop) {
        if (bytes[i] == 'I'.code.toByte() && bytes[i + 1] == 'E'.code.toByte() &&
            bytes[i + 2] == 'N'.code.toByte() && bytes[i + 3] == 'D'.code.toByte()
        ) {
            return true
        }
    }
    return false
}

private fun isDecodableMedia(bytes: ByteArray, sniffed: Sniffed): Boolean {
    // Only images are actually decoded. A GIF whose bounds fail still passes if it has at least 14
    // bytes and starts with "GI". UNKNOWN never passes, and anything under 32 bytes fails first.
    if (bytes.size < 32) return false
    return when (sniffed.kind) {
        MediaKind.IMAGE -> imageBoundsOk(bytes) ||
            (sniffed.ext == "gif" && bytes.size >= 14 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte())
        MediaKind.VIDEO -> bytes.size >= 512
        MediaKind.AUDIO -> bytes.size >= 256
        MediaKind.UNKNOWN -> false
    }
}

/** Detects the media type from magic bytes, falling back to the mime hint and then the file name. */
private fun sniffMime(bytes: ByteArray, mimeHint: String, nameHint: String): Sniffed {
    // Signatures are checked in a fixed order (JPEG, PNG, GIF, RIFF/WEBP, ISO BMFF ftyp, EBML),
    // and the first match wins regardless of the hints.
    val n = bytes.size
    // This jpg default survives only when a media hint's MIME is unknown to MimeTypeMap and
    // matches none of the keyword checks below.
    var ext = "jpg"
    if (n >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()) {
        return Sniffed("image/jpeg", "jpg", MediaKind.IMAGE)
    }
    if (n >= 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() &&
        bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte()
    ) {
        return Sniffed("image/png", "png", MediaKind.IMAGE)
    }
    if (n >= 6 && bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() && bytes[2] == 'F'.code.toByte()) {
        return Sniffed("image/gif", "gif", MediaKind.IMAGE)
    }
    // A RIFF container counts as WebP only when bytes 8–9 are "WE"; other RIFF types fall through
    // to the hint checks.
    if (n >= 12 && bytes[0] == 'R'.code.toByte() && bytes[1] == 'I'.code.toByte() &&
        bytes[2] == 'F'.code.toByte() && bytes[3] == 'F'.code.toByte() &&
        bytes[8] == 'W'.code.toByte() && bytes[9] == 'E'.code.toByte()
    ) {
        return Sniffed("image/webp", "webp", MediaKind.IMAGE)
    }
    if (n >= 12 && bytes[4] == 'f'.code.toByte() && bytes[5] == 't'.code.toByte() &&
        bytes[6] == 'y'.code.toByte() && bytes[7] == 'p'.code.toByte()
    ) {
        // An ftyp file is HEIC for the listed image brands. Otherwise it is m4a audio if the hint
        // is audio or the name ends in .m4a, HEIC if the hint is an image type, and mp4 video in
        // every other case.
        return when (String(bytes, 8, 4, Charsets.US_ASCII).lowercase(Locale.ROOT)) {
            "heic", "heif", "heix", "hevc", "mif1", "msf1" -> Sniffed("image/heic", "heic", MediaKind.IMAGE)
            else -> {
                val hint = mimeHint.lowercase(Locale.ROOT)
                if (hint.startsWith("audio/") || nameHint.lowercase(Locale.ROOT).endsWith(".m4a")) {
                    Sniffed("audio/mp4", "m4a", MediaKind.AUDIO)
                } else if (hint.startsWith("image/")) {
                    Sniffed("image/heic", "heic", MediaKind.IMAGE)
                } else {
                    Sniffed("video/mp4", "mp4", MediaKind.VIDEO)
                }
            }
        }
    }
    // EBML header (WebM / Matroska)
    if (n >= 4 && bytes[0] == 0x1A.toByte() && bytes[1] == 0x45.toByte()) {
        return Sniffed("video/webm", "webm", MediaKind.VIDEO)
    }
    // With no signature match, the hint decides after its parameters are stripped. A hint that is
    // not image, video or audio hands over to the file name's extension, and anything unlisted
    // ends in UNKNOWN, which callers turn into an error.
    val mime = mimeHint.lowercase(Locale.ROOT).substringBefore(';').trim()
    if (!mime.startsWith("image/") && !mime.startsWith("video/") && !mime.startsWith("audio/")) {
        return when (nameHint.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> Sniffed("image/jpeg", "jpg", MediaKind.IMAGE)
            "png" -> Sniffed("image/png", "png", MediaKind.IMAGE)
            "gif" -> Sniffed("image/gif", "gif", MediaKind.IMAGE)
            "webp" -> Sniffed("image/webp", "webp", MediaKind.IMAGE)
            "mp4", "mov", "m4v" -> Sniffed("video/mp4", "mp4", MediaKind.VIDEO)
            "webm" -> Sniffed("video/webm", "webm", MediaKind.VIDEO)
            "m4a", "aac" -> Sniffed("audio/mp4", "m4a", MediaKind.AUDIO)
            else -> Sniffed("application/octet-stream", "bin", MediaKind.UNKNOWN)
        }
    }
    // For a media hint, Android's MimeTypeMap supplies the extension. If it has none, keywords in
    // the MIME pick png, webp, gif or webm, and otherwise video and audio prefixes pick mp4 and
    // m4a.
    val fromMap = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
    if (fromMap == null) {
        if (mime.contains("png")) {
            ext = "png"
        } else if (mime.contains("webp")) {
            ext = "webp"
        } else if (mime.contains("gif")) {
            ext = "gif"
        } else if (mime.contains("webm")) {
            ext = "webm"
        } else if (mime.startsWith("video/")) {
            ext = "mp4"
        } else if (mime.startsWith("audio/")) {
            ext = "m4a"
        }
    } else {
        ext = fromMap
    }
    val kind = if (mime.startsWith("video/")) {
        MediaKind.VIDEO
    } else if (mime.startsWith("audio/")) {
        MediaKind.AUDIO
    } else {
        MediaKind.IMAGE
    }
    return Sniffed(mime, ext, kind)
}

private fun ensureExtension(nameHint: String, ext: String): String {
    // Drops the last extension from the hint, falling back to a name built from the current time
    // in milliseconds when nothing remains. Every character outside ASCII letters, digits, dot,
    // underscore and hyphen becomes an underscore, so "photo 1.heic" with ext jpg becomes
    // "photo_1.jpg".
    val base = nameHint.substringBeforeLast('.').ifBlank { "qchat_${System.currentTimeMillis()}" }
    return Regex("[^A-Za-z0-9._-]").replace(base, "_") + "." + ext
}

/** Returns a callback that downloads the media and saves it to the gallery, showing progress in the overlay. */
@Composable
fun rememberSaveMediaToGallery(): (url: String, mimeHint: String, messageId: Long?, onResult: (String) -> Unit) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The singleton saver is fetched once through the Hilt entry point, since a composable cannot
    // take constructor injection.
    val saver = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            MediaGallerySaverEntryPoint::class.java,
        ).mediaGallerySaver()
    }
    // The lambda is remembered against saver, scope and context, so callers get a stable
    // reference; each call launches its own coroutine in the composition's scope.
    return remember(saver, scope, context) {
        { url, mimeHint, messageId, onResult ->
            scope.launch {
                val savingMsg = if (mimeHint.startsWith("video/")) "Сохранение видео…" else "Сохранение фото…"
                withContext(Dispatchers.Main) {
                    MediaSaveOverlayHost.show(savingMsg)
                    Toast.makeText(context.applicationContext, savingMsg, Toast.LENGTH_SHORT).show()
                }
                // Waits 48 ms after showing the overlay and toast before the save begins.
                delay(48L)
                // Uses the playable URL first, then the resolved media URL, then the raw string;
                // saveFromUrl resolves non-local URLs again.
                val canonical = resolvePlayableMediaUrl(url, messageId) ?: resolveMediaUrl(url) ?: url
                // An explicit video or image hint wins; otherwise a substring of the URL picks
                // webp, png or gif, and a blank hint defaults to image/jpeg. For example, a blank
                // hint on ".../a.png?x=1" gives image/png, because contains matches ".png"
                // anywhere in the URL.
                val effectiveMime = when {
                    mimeHint.startsWith("video/") -> mimeHint
                    mimeHint.startsWith("image/") -> mimeHint
                    canonical.contains(".webp", true) -> "image/webp"
                    canonical.contains(".png", true) -> "image/png"
                    canonical.contains(".gif", true) -> "image/gif"
                    else -> mimeHint.ifBlank { "image/jpeg" }
                }
                val result = try {
                    // The 90 seconds cover cache lookup, download, normalization and the
                    // MediaStore write together; on expiry, the TimeoutCancellationException is
                    // caught below and mapped to its own message.
                    withTimeout(90_000L) {
                        saver.saveFromUrl(
                            canonical,
                            effectiveMime,
                            "qchat_${System.currentTimeMillis()}",
                            messageId,
                            { pct ->
                                Handler(Looper.getMainLooper()).post {
                                    MediaSaveOverlayHost.update(pct)
                                }
                            },
                        )
                    }
                } catch (e: TimeoutCancellationException) {
                    MediaGallerySaver.Result.Err("Слишком долго — проверьте сеть и попробуйте ещё раз")
                } catch (t: Throwable) {
                    MediaGallerySaver.Result.Err(t.message ?: "Не удалось сохранить")
                }
                // On success, the overlay shows 100 with a done label for 450 ms before it is
                // hidden; on failure, it is hidden at once.
                if (result is MediaGallerySaver.Result.Ok) {
                    withContext(Dispatchers.Main) {
                        MediaSaveOverlayHost.update(100, "Готово")
                    }
                    delay(450L)
                }
                withContext(Dispatchers.Main) {
                    MediaSaveOverlayHost.hide()
                }
                // The same message is shown as a toast and then passed to onResult.
                val msg = when (result) {
                    is MediaGallerySaver.Result.Ok ->
                        "Сохранено в галерею"
                    is MediaGallerySaver.Result.Err -> result.message
                }
                withContext(Dispatchers.Main) {
                    Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show()
                }
                onResult(msg)
            }
        }
    }
}
