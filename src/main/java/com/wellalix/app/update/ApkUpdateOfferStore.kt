/*
 * Holds the one APK update offer currently shown, as a StateFlow, and stores in SharedPreferences
 * the highest version code the user postponed. consider filters incoming versions against the
 * value 934, that dismissal and the current offer. dismissCurrent writes the dismissal that
 * consider later reads. refreshRequests lets callers ask collectors to fetch the version again.
 */
package com.wellalix.app.update

import android.content.Context
import android.content.SharedPreferences
import com.wellalix.app.data.model.AppVersionDto
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Синглтон: хранит текущее предложение обновления APK
 * и отложенную пользователем версию.
 */
@Singleton
class ApkUpdateOfferStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _offer = MutableStateFlow<AppVersionDto?>(null)
    val offer: StateFlow<AppVersionDto?> = _offer.asStateFlow()

    /** Запросы на повторную проверку версии приложения. */
    private val _refreshRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val refreshRequests: SharedFlow<Unit> = _refreshRequests.asSharedFlow()

    /**
     * tryEmit never suspends. With one buffer slot, a request made while another is still
     * undelivered is dropped, and with no collectors it is lost.
     */
    fun requestRefresh() {
        _refreshRequests.tryEmit(Unit)
    }

    fun consider(remote: AppVersionDto?) {
        if (remote == null) return
        // A build at or below 934 is never offered, and it withdraws a current offer that has the
        // same version code.
        if (remote.versionCode <= 934) {
            if (_offer.value?.versionCode == remote.versionCode) _offer.value = null
            return
        }
        // «Позже» действует пока не появится версия новее отложенной (если не force).
        if (!remote.forceUpdate && isDismissed(remote.versionCode)) return
        val cur = _offer.value
        // Заменяем предложение только сборкой не старее текущей.
        if (cur == null || remote.versionCode >= cur.versionCode) {
            _offer.value = remote
        }
    }

    fun dismissCurrent() {
        val v = _offer.value ?: return
        if (v.forceUpdate) return
        // The code persists across restarts, and isDismissed treats it and every lower code as
        // postponed. For example, after postponing 940 a later 940 is skipped but 941 is offered.
        prefs.edit().putInt(KEY_DISMISSED, v.versionCode).apply()
        _offer.value = null
    }

    fun clearIfInstalled() {
        val v = _offer.value ?: return
        if (v.versionCode <= 934) _offer.value = null
    }

    private fun isDismissed(versionCode: Int): Boolean =
        prefs.getInt(KEY_DISMISSED, 0) >= versionCode

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Ep {
        fun apkUpdateOfferStore(): ApkUpdateOfferStore
    }

    companion object {
        private const val PREFS = "qchat_apk_update_offer"
        private const val KEY_DISMISSED = "dismissed_version_code"

        /**
         * Gives code outside Hilt injection the same singleton through the entry point Ep.
         */
        fun from(context: Context): ApkUpdateOfferStore =
            EntryPointAccessors.fromApplication(
                context.applicationContext,
                Ep::class.java,
            ).apkUpdateOfferStore()
    }
}
