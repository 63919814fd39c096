package com.wellalix.app.media

/** Сводка «что уже прикреплено». */
data class DraftAttachInfo(val count: Int, val preview: String)
