/*
 * Exposes a way to obtain the shared CallManager instance.
 */
package com.wellalix.app.call

interface CallManagerEntryPoint {
    fun callManager(): CallManager
}
