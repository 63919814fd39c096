@file:JvmName("ApkUpdateOfferStoreKt")

package com.wellalix.app.update

import com.wellalix.app.data.repository.AuthRepository

/** Запрос версии приложения и передача её в ApkUpdateOfferStore; ошибки игнорируются. */
suspend fun AuthRepository.fetchAndOfferApkUpdate(store: ApkUpdateOfferStore) {
    val result = getAppVersion()
    result.onSuccess { store.consider(it) }
    result.onFailure { }
}
