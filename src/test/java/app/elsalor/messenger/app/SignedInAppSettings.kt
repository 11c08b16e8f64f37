package app.elsalor.messenger.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode

/** Test support for the settings tests: opens the settings tab, then the row titled [rowTitle] (scrolled into view). */
internal fun AndroidComposeTestRule<*, MainActivity>.openSettings(rowTitle: Int? = null) {
    // Only the selected tab shows its label; the others carry it as their content description.
    onNode((hasText(text(R.string.nav_settings)) or hasContentDescription(text(R.string.nav_settings))) and hasClickAction()).performClick()
    if (rowTitle == null) return
    waitUntil(15_000) { onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasScrollAction()).performScrollToNode(hasText(text(rowTitle)))
    onNodeWithText(text(rowTitle)).performClick()
}

internal fun AndroidComposeTestRule<*, MainActivity>.openTab(label: Int) {
    onNodeWithContentDescription(text(label)).performClick()
}
