/*
 * Stores each emitted user id on the controller, turning null into 0.
 */
package com.wellalix.app.call

internal class GroupCallUserIdCollector(private val controller: GroupCallController) :
    kotlinx.coroutines.flow.FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        controller.myUserId = value ?: 0L
    }
}
