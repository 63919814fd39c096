/*
 * Function value that forwards each country to ClipsViewModel.setTvCountry.
 */
package com.wellalix.app.ui.clips

import kotlin.Unit

internal class SetTvCountryRef(
  private val receiver: ClipsViewModel,
) : (String) -> Unit {
  override fun invoke(country: String) {
    receiver.setTvCountry(country)
  }
}
