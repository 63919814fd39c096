package com.wellalix.app.ui.gallery

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.ws.WebSocketClient
import com.wellalix.app.media.ProfileMusicUploadManager

/** Entry point to resolve the API, upload manager and WebSocket client. */
interface GalleryApiEntryPoint {
    fun qchatApi(): QchatApi
    fun profileMusicUploadManager(): ProfileMusicUploadManager
    fun webSocketClient(): WebSocketClient
}
