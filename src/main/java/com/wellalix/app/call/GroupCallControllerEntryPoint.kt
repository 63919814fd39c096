package com.wellalix.app.call

// Hilt entry point for reaching the controller from classes that are not injected.
@dagger.hilt.EntryPoint
@dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
interface GroupCallControllerEntryPoint {
    /**
     * Resolved from the application-level Hilt component.
     */
    fun groupCallController(): GroupCallController
}
