/*
 * Wraps the detect-and-continue flow as a parameterless lambda that a composable can hand straight
 * to a click callback. The lambda passes every captured state holder, launcher, scope and
 * repository to startDetectAndContinue unchanged and in the same order.
 */
package com.wellalix.app.ui.contacts

import android.app.Activity
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState

import com.wellalix.app.data.repository.AuthRepository

import kotlinx.coroutines.CoroutineScope

fun detectAndContinueAction(
    context: Context,
    phonePermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    phone: MutableState<String>,
    scope: CoroutineScope,
    error: MutableState<String>,
    detecting: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    authRepository: AuthRepository,
    onSaved: (String) -> Unit,
    hint: MutableState<String>,
    activity: Activity,
    phoneHintLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
): () -> Unit {
    // Each call builds a new closure, and nothing runs until that closure is invoked, so creating
    // it during composition starts no work.
    return {
        startDetectAndContinue(
            context,
            phonePermissionLauncher,
            phone,
            scope,
            error,
            detecting,
            loading,
            authRepository,
            onSaved,
            hint,
            activity,
            phoneHintLauncher,
        )
    }
}
