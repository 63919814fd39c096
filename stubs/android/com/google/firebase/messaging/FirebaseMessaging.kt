// Stands for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging,
// served only by Google's Maven). No push service exists here: asking for a token fails the way it
// does on a device without Play services, and callers skip push registration.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.io.IOException

class FirebaseMessaging private constructor() {
    val token: Task<String> get() = Task.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
