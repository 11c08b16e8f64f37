package app.elsalor.messenger.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import java.io.ByteArrayInputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

/**
 * The node matching [matcher] on the line of the text [label] (its last copy: the sheet or dialog on top), among the
 * label's siblings: a row of a management list (a switch, a value, a row menu), which has no node of its own.
 */
internal fun AndroidComposeTestRule<*, MainActivity>.besideText(label: String, matcher: SemanticsMatcher): SemanticsNodeInteraction? {
    val row = onAllNodesWithText(label).fetchSemanticsNodes().lastOrNull()?.boundsInRoot ?: return null
    val node = onAllNodes(matcher and hasAnySibling(hasText(label))).fetchSemanticsNodes()
        .firstOrNull { it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top && it.boundsInRoot.center.x !in row.left..row.right } ?: return null
    return onNode(SemanticsMatcher("beside $label") { it.id == node.id })
}

/** Test support (groups and channels): a file the app's document picker returns, as a content provider would. */
internal fun AndroidComposeTestRule<*, MainActivity>.pickFile(name: String, bytes: ByteArray): Uri {
    val uri = Uri.parse("content://test.documents/$name")
    val resolver = shadowOf(activity.contentResolver)
    resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    resolver.setCursor(uri, object : BaseCursor() {
        override fun getColumnIndex(columnName: String) = listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE).indexOf(columnName)
        override fun moveToFirst() = true
        override fun isNull(columnIndex: Int) = false
        override fun getString(columnIndex: Int) = name
        override fun getLong(columnIndex: Int) = bytes.size.toLong()
        override fun close() = Unit
    })
    val shadowActivity = shadowOf(activity)
    waitUntil(10_000) { shadowActivity.peekNextStartedActivityForResult() != null }
    shadowActivity.receiveResult(shadowActivity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    return uri
}

/** Taps the last node showing [text] (the sheet or dialog on top) once it is there. */
internal fun AndroidComposeTestRule<*, MainActivity>.click(text: String) {
    waitForText(text)
    onAllNodesWithText(text).onLast().performClick()
}

/** Waits until [check], a read of the server's state, holds (a failing read counts as not yet). */
internal fun AndroidComposeTestRule<*, MainActivity>.serverHas(check: () -> Boolean) = waitUntil(15_000) { runCatching(check).getOrDefault(false) }
