/*
 * Supplies the about screen with an auth repository and update manager through Hilt, adding no
 * logic of its own.
 */
package com.wellalix.app.ui.settings

import androidx.lifecycle.ViewModel
import com.wellalix.app.data.repository.AuthRepository
import com.wellalix.app.update.AppUpdateManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class AboutViewModel @Inject constructor(
    val authRepository: AuthRepository,
    val updateManager: AppUpdateManager,
) : ViewModel()
