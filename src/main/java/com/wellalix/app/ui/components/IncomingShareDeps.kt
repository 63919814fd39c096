/*
 * Hilt entry point installed in the singleton component, giving code outside normal injection
 * access to the auth and chat repositories and the preferences.
 */
package com.wellalix.app.ui.components

import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.data.repository.ChatRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface IncomingShareDeps {
    fun authRepository(): AuthRepository
    fun chatRepository(): ChatRepository
    fun appPreferences(): AppPreferences
}
