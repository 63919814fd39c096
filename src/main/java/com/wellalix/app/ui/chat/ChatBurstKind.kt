/*
 * Two kinds of chat burst effect: stars and money.
 */
package com.wellalix.app.ui.chat

enum class ChatBurstKind { Stars, Money }
