/*
 * Sends a profile update carrying only the given phone value and returns the repository's Result
 * unchanged.
 */
package com.wellalix.app.ui.contacts

import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.repository.AuthRepository

/**
 * The phone string is passed through as given, without checks.
 */
suspend fun updatePhone(repository: AuthRepository, normalized: String): Result<UserDto> {
    val request = UpdateProfileRequest(
        phone = normalized,
    )
    return repository.updateProfile(request)
}
