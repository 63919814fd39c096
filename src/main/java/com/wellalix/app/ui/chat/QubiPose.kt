/*
 * Holds one pose: position, scale, rotation, face, arms, and a prop that defaults to None.
 */
package com.wellalix.app.ui.chat

data class QubiPose(
    val x: Float,
    val y: Float,
    val scale: Float,
    val rotDeg: Float,
    val face: QubiFace,
    val arms: QubiArms,
    val prop: QubiProp = QubiProp.None,
)
