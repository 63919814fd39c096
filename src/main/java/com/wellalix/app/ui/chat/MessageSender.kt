package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.UserDto

/** Отправитель сообщения. */
internal val messageSender: (MessageDto) -> UserDto? = { it.sender }
