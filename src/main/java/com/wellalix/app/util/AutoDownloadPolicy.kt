package com.wellalix.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import com.wellalix.app.data.local.DataStoragePrefs

object AutoDownloadPolicy {
    /**
     * Single-bit flags, combined in the per-network masks; 0x05 enables photos and audio.
     */
    const val PHOTOS = 0x01
    const val VIDEOS = 0x02
    const val AUDIO = 0x04
    const val FILES = 0x08

    enum class NetworkKind { WIFI, MOBILE, NONE }

    fun currentNetwork(context: Context): NetworkKind {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return NetworkKind.NONE
        val net = cm.activeNetwork ?: return NetworkKind.NONE
        val caps = cm.getNetworkCapabilities(net) ?: return NetworkKind.NONE
        return when {
            // Ethernet counts as Wi-Fi, so wired connections use the Wi-Fi mask.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkKind.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkKind.MOBILE
            else -> NetworkKind.NONE
        }
    }

    /** Map a wire message type to its auto-download bit, or null when the
     *  type has no auto-download setting. */
    fun typeBit(messageType: String): Int? = when (messageType) {
        "image" -> PHOTOS
        "video", "video_note" -> VIDEOS
        "voice" -> AUDIO
        "file" -> FILES
        else -> null
    }

    /**
     * True when an item of [messageType] should be fetched automatically on
     * the current network under [prefs]. Types without a setting default to
     * auto-downloading; no network means no automatic transfer.
     */
    fun shouldAutoDownload(
        context: Context,
        prefs: DataStoragePrefs,
        messageType: String
    ): Boolean {
        // Unmapped types return here, before the network is queried.
        val bit = typeBit(messageType) ?: return true
        val mask = when (currentNetwork(context)) {
            NetworkKind.WIFI -> prefs.autoDownloadWifi
            NetworkKind.MOBILE -> prefs.autoDownloadMobile
            // A zero mask matches no bit.
            NetworkKind.NONE -> 0
        }
        // With mask 0x05, a voice message (0x04) downloads but a video (0x02) does not.
        return (mask and bit) != 0
    }
}
