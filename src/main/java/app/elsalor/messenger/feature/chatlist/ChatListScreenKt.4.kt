package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Preview
@Composable
private fun ChatListScreenPreview() {
    val state = ChatListUiState.Content(ChatListPreviewData)
    // Callbacks do nothing in the preview.
    ChatListScreen(state, { }, { }, { })
}

// Error text for a failed search, with a button to run it again.
@Composable
private fun SearchFailure(
    message: Int,
    retry: () -> Unit,
) {
    // message is a string resource ID, resolved here.
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width the button leaves, so a long message wraps rather
        // than pushing the retry button out of the row.
        Text(
          text = stringResource(message),
          modifier = Modifier.weight(1f),
          color = MaterialTheme.colorScheme.error,
        )
        TextButton(
          onClick = retry,
        ) {
          Text(
            text = stringResource(R.string.retry),
          )
        }
    }
}
