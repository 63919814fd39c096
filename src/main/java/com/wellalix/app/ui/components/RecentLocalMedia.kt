package com.wellalix.app.ui.components

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size

/**
 * The device's newest photos or videos for the attachment sheet's gallery tabs, newest first.
 * A missing permission or provider gives an empty list.
 */
internal fun loadRecentMedia(context: Context, limit: Int, videos: Boolean): List<LocalMediaItem> {
    val collection = if (videos) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val projection = if (videos) {
        arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.Video.VideoColumns.DURATION)
    } else {
        arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE)
    }
    return queryRecent(context, collection, projection, limit) { c, id, uri ->
        LocalMediaItem(
            id = id,
            uri = uri,
            isVideo = videos,
            durationMs = if (videos) c.getLong(3) else 0L,
            name = c.getString(1).orEmpty(),
            sizeBytes = c.getLong(2),
        )
    }
}

/** The newest audio files for the Music tab; the subtitle names the artist. */
internal fun loadRecentAudio(context: Context, limit: Int): List<LocalMediaItem> {
    val projection = arrayOf(
        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
        MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.ARTIST,
    )
    return queryRecent(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, limit) { c, id, uri ->
        LocalMediaItem(id, uri, isVideo = false, durationMs = c.getLong(3), name = c.getString(1).orEmpty(), subtitle = c.getString(4).orEmpty(), sizeBytes = c.getLong(2))
    }
}

/** The newest downloaded documents for the File tab; the subtitle is the MIME type. */
internal fun loadRecentDocs(context: Context, limit: Int): List<LocalMediaItem> {
    val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Downloads.EXTERNAL_CONTENT_URI
    } else {
        MediaStore.Files.getContentUri("external")
    }
    val projection = arrayOf(
        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
    )
    return queryRecent(context, collection, projection, limit) { c, id, uri ->
        LocalMediaItem(id, uri, isVideo = false, name = c.getString(1).orEmpty(), subtitle = c.getString(3).orEmpty(), sizeBytes = c.getLong(2))
    }
}

/** Rows of [collection] by date added, newest first, at most [limit]; column 0 is the id. */
private fun queryRecent(
    context: Context,
    collection: Uri,
    projection: Array<String>,
    limit: Int,
    row: (Cursor, Long, Uri) -> LocalMediaItem,
): List<LocalMediaItem> = runCatching {
    val out = ArrayList<LocalMediaItem>()
    context.contentResolver.query(collection, projection, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC")?.use { c ->
        while (c.moveToNext() && out.size < limit) {
            val id = c.getLong(0)
            out.add(row(c, id, ContentUris.withAppendedId(collection, id)))
        }
    }
    out.toList()
}.getOrDefault(emptyList())

/** A small preview of a picked photo or video, or null when the system has none. */
internal fun loadAttachBitmap(context: Context, uri: Uri): Bitmap? = runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.contentResolver.loadThumbnail(uri, Size(320, 320), null) else null
}.getOrNull()
