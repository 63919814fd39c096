package com.wellalix.app.ui.contacts

import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.repository.AuthRepository

suspend fun updatePhone(repository: AuthRepository, normalized: String): Result<UserDto> {
    val request = UpdateProfileRequest(
        phone_e164 = normalized,
        is_phone_verified = true,
        phone_visibility = "everyone",
    )
    return repository.updateProfile(request)
}
