/*
 * Search destination content with the (AnimatedContentScope, NavBackStackEntry) signature of a
 * NavHost composable; both arguments go unused.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Backable routes system back to SearchBack, and SearchContent is built anew and invoked on each
 * recomposition.
 */
internal class SearchEntry(private val navController: NavHostController, private val rootView: View) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit { @Composable override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) { Backable(
                    onBack = SearchBack(navController)
                ) { SearchContent(navController, rootView)() } } }
