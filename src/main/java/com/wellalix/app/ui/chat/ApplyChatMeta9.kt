package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.UserDto

/** Отправитель сообщения. */
private val messageSender: (MessageDto) -> UserDto? = { it.sender }
