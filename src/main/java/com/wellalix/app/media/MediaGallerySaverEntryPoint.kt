/*
 * Hilt entry point that gives code without constructor injection the singleton-scoped
 * MediaGallerySaver.
 */
package com.wellalix.app.media

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface MediaGallerySaverEntryPoint {
    fun mediaGallerySaver(): MediaGallerySaver
}
