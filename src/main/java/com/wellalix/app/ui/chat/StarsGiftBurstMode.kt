/*
 * Two-valued enum telling whether a stars gift is received or sent.
 */
package com.wellalix.app.ui.chat

enum class StarsGiftBurstMode { Receive, Send }
