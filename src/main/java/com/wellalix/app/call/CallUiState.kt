/*
 * Lists the phases a call screen moves through, from Idle to Ended.
 */
package com.wellalix.app.call

enum class CallUiState {
    Idle, Outgoing, Incoming, Connecting, Active, Ended
}
