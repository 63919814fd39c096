package com.wellalix.app.media

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Локальное (кэш-)хранилище вложений черновика чата — НЕ шлётся на сервер.
 * Файлы: cacheDir/draft_attach/<chatId>/0.ext, 1.ext, … (Uri → file://).
 */
class DraftAttachStore(context: Context) {

    private val app = context.applicationContext
    private val root = File(app.cacheDir, "draft_attach").apply { mkdirs() }
    // Долгоживущий scope: сохранение доводится до конца независимо от вызывающей корутины.
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Saves share the temp folder and the target folder, so they run one at a time.
    private val saveLock = Mutex()
    /**
     * The initial scan reads the disk on the constructing thread.
     */
    private val _meta = MutableStateFlow(scanMeta())
    val meta: StateFlow<Map<Long, DraftAttachInfo>> = _meta.asStateFlow()

    fun dir(chatId: Long) = File(root, chatId.toString())

    /** ПОЛНОСТЬЮ заменяет файлы чата переданным списком (не более 10); пустой список — очищает. */
    suspend fun save(chatId: Long, uris: List<Uri>) = withContext(Dispatchers.IO) { saveLock.withLock {
        val d = dir(chatId)
        // The uris may be this chat's own files (the chat screen saves what it loaded): the copies
        // go to a folder beside it that then takes its place.
        val tmp = File(root, "$chatId.new").apply { deleteRecursively() }
        if (uris.isEmpty()) { d.deleteRecursively(); _meta.value = scanMeta(); return@withContext }
        tmp.mkdirs()
        val resolver = app.contentResolver
        // Only the first 10 URIs are kept, so names run 0 to 9 and the name sort in load matches
        // the given order. An eleventh file would sort "10" before "2".
        uris.take(10).forEachIndexed { i, uri ->
            val mime = resolver.getType(uri).orEmpty()
            val seg = (uri.lastPathSegment ?: "").lowercase()
            val ext = when {
                // Every video is stored as .mp4, whatever its container.
                mime.startsWith("video/") || seg.endsWith(".mp4") || seg.endsWith(".mov")
                        || seg.endsWith(".webm") || seg.endsWith(".mkv") || seg.endsWith(".m4v") -> "mp4"
                mime.contains("png") || seg.endsWith(".png") -> "png"
                mime.contains("gif") || seg.endsWith(".gif") -> "gif"
                mime.contains("webp") || seg.endsWith(".webp") -> "webp"
                else -> "jpg"
            }
            val out = File(tmp, "$i.$ext")
            // A failed read or copy is swallowed so the remaining URIs still save. A file left
            // empty is skipped by load and scanMeta.
            runCatching {
                resolver.openInputStream(uri)?.use { inp ->
                    FileOutputStream(out).use { inp.copyTo(it) }
                }
            }
        }
        // Names depend only on the index, so without this wipe, old files with another extension
        // or a higher index would survive a shorter or different list.
        d.deleteRecursively()
        tmp.renameTo(d)
        _meta.value = scanMeta()
    } }

    /**
     * Fire-and-forget сохранение в собственном ioScope: не зависит
     * от жизненного цикла вызывающего.
     */
    fun enqueueSave(chatId: Long, uris: List<Uri>) {
        ioScope.launch { save(chatId, uris) }
    }

    /** Сохранённые Uri чата (file://), отсортированные по имени. */
    suspend fun load(chatId: Long): List<Uri> = withContext(Dispatchers.IO) {
        val d = dir(chatId)
        if (!d.isDirectory) return@withContext emptyList()
        d.listFiles().orEmpty().filter { it.isFile && it.length() > 0 }
            .sortedBy { it.name }
            .map { Uri.fromFile(it) }
    }

    /** Удалить все вложения чата. */
    suspend fun clear(chatId: Long) = save(chatId, emptyList())

    private fun scanMeta(): Map<Long, DraftAttachInfo> {
        if (!root.isDirectory) return emptyMap()
        return root.listFiles().orEmpty().mapNotNull { d ->
            val id = d.name.toLongOrNull() ?: return@mapNotNull null
            val files = d.listFiles().orEmpty().filter { it.isFile && it.length() > 0 }
            if (files.isEmpty()) return@mapNotNull null
            val vids = files.count { f ->
                val n = f.name.lowercase()
                n.endsWith(".mp4") || n.endsWith(".mov") || n.endsWith(".webm") || n.endsWith(".mkv")
            }
            val photos = files.size - vids
            val label = when {
                // Photos are all non-video files. Two videos alone give "2 видео", a video plus a
                // photo gives "Вложение", and three photos give "3 фото".
                vids > 0 && photos == 0 -> if (vids == 1) "Видео" else "$vids видео"
                vids > 0 -> "Вложение"
                files.size > 1 -> "${files.size} фото"
                else -> "Фото"
            }
            id to DraftAttachInfo(files.size, label)
        }.toMap()
    }

    companion object {
        @Volatile private var instance: DraftAttachStore? = null
        fun get(context: Context): DraftAttachStore =
            instance ?: synchronized(this) {
                instance ?: DraftAttachStore(context.applicationContext).also { instance = it }
            }
    }
}
