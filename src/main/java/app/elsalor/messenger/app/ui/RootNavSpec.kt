/*
 * Holds one root destination together with the label resource id and vector icon used to display
 * it.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

import app.elsalor.messenger.core.navigation.RootDestination

internal data class RootNavSpec(val destination: RootDestination, val labelRes: Int, val icon: ImageVector)
