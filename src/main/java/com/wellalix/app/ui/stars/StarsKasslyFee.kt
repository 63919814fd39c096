/*
 * Immutable data holder with value equality over starsRub, feeRub, feePct and totalRub.
 */
package com.wellalix.app.ui.stars

data class StarsKasslyFee(
  val starsRub: Int,
  val feeRub: Int,
  val feePct: Double,
  val totalRub: Int,
)
