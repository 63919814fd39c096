/*
 * Lists the lifecycle phases a group call screen can show.
 */
package com.wellalix.app.call

enum class GroupCallUiState { Idle, Connecting, Active, Ended }
