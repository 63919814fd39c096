/*
 * Binds a layout id into a no-argument click handler that, when invoked, passes it with the shared
 * editing states to applyProfileLayoutChoice. The id is fixed when the handler is built, so each
 * layout option needs its own handler.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.auth.AuthViewModel

internal fun profileLayoutChoiceAction(
    id: String,
    authViewModel: AuthViewModel,
    profileLayout: MutableState<String>,
    layoutTouched: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    user: State<UserDto?>
): () -> Unit = {
    applyProfileLayoutChoice(
        authViewModel = authViewModel,
        profileLayout = profileLayout,
        layoutTouched = layoutTouched,
        saved = saved,
        error = error,
        context = context,
        user = user,
        id = id
    )
}
