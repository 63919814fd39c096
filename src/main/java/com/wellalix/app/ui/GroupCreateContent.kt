/*
 * Builds the body of the group-creation screen. CreateGroupScreen runs in "group" mode, opens a
 * newly created chat through GroupCreateOpenTyped, and pops the navigation stack through
 * GroupCreatePopBack.
 */
package com.wellalix.app.ui

import android.view.View
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.wellalix.app.ui.group.CreateGroupScreen

internal class GroupCreateContent(private val navController: NavHostController, private val rootView: View) : @Composable () -> Unit { @Composable override fun invoke() { CreateGroupScreen(
                    mode = "group",
                    onCreated = GroupCreateOpenTyped(navController, rootView),
                    onBack = GroupCreatePopBack(navController),
                ) } }
