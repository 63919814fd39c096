package com.wellalix.app

import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.notify.NotificationHelper
import com.wellalix.app.notify.PresenceLifecycle
import com.wellalix.app.util.CrashGuard
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * The Application. No hilt-compiler runs: Hilt_QchatApp is hand-written, QchatApp_GeneratedInjector
 * is implemented by QchatApp_HiltComponents.SingletonC, and dagger-compiler (javac, after kotlinc)
 * writes DaggerQchatApp_HiltComponents_SingletonC.
 */
@HiltAndroidApp
class QchatApp : Hilt_QchatApp() {
    @Inject lateinit var chatRepo: ChatRepository
    @Inject lateinit var tokenStorage: TokenStorage
    @Inject lateinit var presenceLifecycle: PresenceLifecycle

    /** super.onCreate injects the fields; crash guard first, so a crash in what follows is recorded. */
    override fun onCreate() {
        super.onCreate()
        CrashGuard.appVersion = BuildConfig.VERSION_NAME
        CrashGuard.install(this)
        CrashGuard.markAppStart(this)
        NotificationHelper.ensureChannels(this)
        presenceLifecycle.install(this)
    }
}
