/*
 * Holds fixed pieces of chat-screen UI (toolbar icons, dialog titles, button labels, search arrows
 * and status indicators) as ComposableLambda values, built once when the object is first accessed.
 * Each value comes from composableLambdaInstance with a numeric key and false as the tracking
 * flag, so the same instance can be handed to other composables on every recomposition. The
 * receiver type of each lambda (none, RowScope or LazyItemScope) decides which slot of a caller it
 * fits. Most labels and content descriptions are resolved through stringResource while composing,
 * so they follow the current locale.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.feature.chat.R

// Stateless composable lambdas shared by the chat screen, each under a fixed composition key.
internal object ComposableSingletonsChatScreen {
  /**
   * The key passed first is the field's number with its sign, e.g. -1074080169 here; it is this
   * lambda's group identity in the composition, so two fields must not share a key.
   */
  internal val lambda_1074080169: ComposableLambda = composableLambdaInstance(-1074080169, false,
      @Composable {
    ReconnectingStatusSubtitle()
  })

  internal val lambda_1249722917: ComposableLambda = composableLambdaInstance(1249722917, false,
      @Composable {
    // Uses the same Phone icon as the next field; only the content description tells the group
    // call apart from the audio call for accessibility services.
    Icon(Icons.Default.Phone, stringResource(R.string.chat_action_group_call))
  })

  internal val lambda_1373069412: ComposableLambda = composableLambdaInstance(-1373069412, false,
      @Composable {
    Icon(Icons.Default.Phone, stringResource(R.string.chat_action_audio_call))
  })

  internal val lambda_1577949533: ComposableLambda = composableLambdaInstance(1577949533, false,
      @Composable {
    Icon(Icons.Default.Videocam, stringResource(R.string.chat_action_video_call))
  })

  internal val lambda_1051968054: ComposableLambda = composableLambdaInstance(-1051968054, false,
      @Composable {
    Icon(Icons.Default.Search, stringResource(R.string.chat_action_search_messages))
  })

  internal val lambda_483795888: ComposableLambda = composableLambdaInstance(-483795888, false,
      @Composable {
    Icon(Icons.Default.MoreVert, stringResource(R.string.chat_action_more))
  })

  internal val lambda_1311034164: ComposableLambda = composableLambdaInstance(-1311034164, false,
      @Composable {
    Text(stringResource(R.string.chat_scheduled_title))
  })

  internal val lambda_845419194: ComposableLambda = composableLambdaInstance(845419194, false,
      @Composable {
    Text(stringResource(R.string.wallpaper_chat))
  })

  internal val lambda_905663925: ComposableLambda = composableLambdaInstance(905663925, false,
      @Composable {
    Text(stringResource(R.string.chat_info_user))
  })

  /**
   * Shows a literal string rather than a resource, so this label stays the same under every
   * locale.
   */
  internal val lambda_428151060: ComposableLambda = composableLambdaInstance(428151060, false,
      @Composable {
    Text("Очистить историю")
  })

  /**
   * Has a LazyItemScope receiver, so it can only be used where lazy list item content is expected.
   */
  internal val lambda_366355573: ComposableLambda = composableLambdaInstance(366355573, false,
      @Composable fun LazyItemScope.() {
    LoadOlderIndicator()
  })

  internal val lambda_1131177335: ComposableLambda = composableLambdaInstance(-1131177335, false,
      @Composable {
    Icon(Icons.Default.KeyboardArrowDown, stringResource(R.string.chat_scroll_to_latest))
  })

  /**
   * The RowScope receiver matches content slots that lay out their children in a row, so this
   * label cannot be passed where a plain composable is expected.
   */
  internal val lambda_1292560299: ComposableLambda = composableLambdaInstance(-1292560299, false,
      @Composable fun RowScope.() {
    Text(stringResource(R.string.chat_action_unblock))
  })

  internal val lambda_1922024845: ComposableLambda = composableLambdaInstance(1922024845, false,
      @Composable {
    // Fixed at 20 dp instead of the icon's default size.
    Icon(Icons.Filled.Schedule, stringResource(R.string.chat_schedule), Modifier.size(20.dp))
  })

  internal val lambda_7876917: ComposableLambda = composableLambdaInstance(-7876917, false,
      @Composable {
    // Colour and style come from MaterialTheme while composing, so the message follows the active
    // colour scheme and typography.
    Text(
        text = stringResource(R.string.chat_outbox_edit_error),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
    )
  })

  /**
   * Shows the same title resource as the field at 125 but under its own key, so the two uses stay
   * separate groups.
   */
  internal val lambda_79252780: ComposableLambda = composableLambdaInstance(79252780, false,
      @Composable {
    Text(stringResource(R.string.chat_delete_message_title))
  })

  internal val lambda_1937546259: ComposableLambda = composableLambdaInstance(1937546259, false,
      @Composable fun RowScope.() {
    Text(stringResource(R.string.chat_action_delete))
  })

  internal val lambda_80385745: ComposableLambda = composableLambdaInstance(80385745, false,
      @Composable fun RowScope.() {
    Text(stringResource(R.string.selection_close))
  })

  internal val lambda_1218138217: ComposableLambda = composableLambdaInstance(-1218138217, false,
      @Composable {
    Text(stringResource(R.string.chat_delete_message_title))
  })

  /**
   * Duplicates the delete label at 115 under a different key; the cancel label is repeated the
   * same way at 137, 147 and 181.
   */
  internal val lambda_554384784: ComposableLambda = composableLambdaInstance(554384784, false,
      @Composable fun RowScope.() {
    Text(stringResource(R.string.chat_action_delete))
  })

  internal val lambda_1183016302: ComposableLambda = composableLambdaInstance(-1183016302, false,
      @Composable fun RowScope.() {
    Text(stringResource(R.string.chat_action_cancel))
  })

  internal val lambda_980520285: ComposableLambda = composableLambdaInstance(980520285, false,
      @Composable fun RowScope.() {
    Text(stringResource(R.string.chat_action_jump))
  })

  internal val lambda_155450981: ComposableLambda = composableLambdaInstance(-155450981, false,
      @Composable fun RowScope.() {
    Text(stringResource(R.string.chat_action_cancel))
  })

  internal val lambda_726534810: ComposableLambda = composableLambdaInstance(726534810, false,
      @Composable {
    Text(stringResource(R.string.chat_block_user_message))
  })

  internal val lambda_1817393745: ComposableLambda = composableLambdaInstance(-1817393745, false,
      @Composable {
    Text(stringResource(R.string.chat_start_group_call_title))
  })

  internal val lambda_538610640: ComposableLambda = composableLambdaInstance(-538610640, false,
      @Composable {
    Text(stringResource(R.string.chat_group_call_type_message))
  })

  /**
   * The up arrow is described as the previous search result and the down arrow at 172 as the next,
   * which sets the direction users hear from accessibility services.
   */
  internal val lambda_2074120889: ComposableLambda = composableLambdaInstance(2074120889, false,
      @Composable {
    Icon(Icons.Default.KeyboardArrowUp, stringResource(R.string.chat_search_previous))
  })

  internal val lambda_1749737808: ComposableLambda = composableLambdaInstance(-1749737808, false,
      @Composable {
    Icon(Icons.Default.KeyboardArrowDown, stringResource(R.string.chat_search_next))
  })

  /**
   * The close icon for search keeps the icon's default size and tint, unlike the smaller cancel
   * icon at 186.
   */
  internal val lambda_65749681: ComposableLambda = composableLambdaInstance(65749681, false, @Composable {
    Icon(Icons.Default.Close, stringResource(R.string.chat_search_close))
  })

  internal val lambda_1700489172: ComposableLambda = composableLambdaInstance(-1700489172, false,
      @Composable fun RowScope.() {
    Text(stringResource(R.string.chat_action_cancel))
  })

  internal val lambda_241180066: ComposableLambda = composableLambdaInstance(241180066, false,
      @Composable {
    // Drawn at 18 dp and tinted with onSurfaceVariant from the current colour scheme, so it looks
    // quieter than icons that keep the default tint.
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = stringResource(R.string.chat_action_cancel),
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  })
}
