/*
 * Holds fixed pieces of chat list UI as composable lambdas: icons, a section title, loading
 * spinners, menu and button content, and dialog texts. None of them reads outer state, so each val
 * keeps one instance that every caller reuses. The receiver type sets where each one can be
 * placed: AnimatedVisibilityScope, RowScope, LazyItemScope, or any composable slot. lambda_2 reads
 * lambda_3 only when it runs, not when the object is created, so declaring lambda_3 after it is
 * fine.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Non-capturing composable lambdas of the chat list screen, kept as
 * singletons so they are created only once.
 */
internal object ComposableSingletonsChatListScreenKt {
    /**
     * Needs an AnimatedVisibilityScope receiver, so it only fits as AnimatedVisibility content.
     * The row holds just the 16dp check icon and a 6dp spacer, so it is 22dp wide when shown.
     */
    val lambda_1: @Composable AnimatedVisibilityScope.() -> Unit = {
	Row(
	  horizontalArrangement = Arrangement.Start,
	  verticalAlignment = Alignment.CenterVertically,
	) {
	  Icon(
	    imageVector = Icons.Filled.Check,
	    contentDescription = null,
	    modifier = Modifier.size(16.dp),
	    tint = MaterialTheme.colorScheme.onPrimaryContainer,
	  )
	  Spacer(Modifier.width(6.dp))
	}
  }

  /**
   * Placed in a RowScope slot and shows lambda_3 as the button's content.
   */
  val lambda_2: @Composable RowScope.() -> Unit = {
	IconButton(onClick = { // Filter action does nothing yet.
		}, content = lambda_3)
	  }
  val lambda_3: @Composable () -> Unit = {
	Icon(
	  imageVector = Icons.Filled.Tune,
	  contentDescription = stringResource(R.string.chatlist_action_filter),
	)
  }
  /**
   * The box fills its parent's height, and its 12dp padding on each side around the 16dp icon
   * makes it 40dp wide.
   */
  val lambda_4: @Composable () -> Unit = {
				Box(
				  modifier = Modifier
				    .fillMaxHeight()
				    .padding(horizontal = 12.dp),
				  contentAlignment = Alignment.Center,
				) {
				  Icon(
				    imageVector = Icons.Filled.Edit,
				    contentDescription = stringResource(R.string.folders_edit_button),
				    modifier = Modifier.size(16.dp),
				    tint = MaterialTheme.colorScheme.onBackground,
				  )
				}
			  }
  /**
   * The LazyItemScope receiver makes this an item block for a lazy list. The text uses
   * onSurfaceVariant with titleSmall.
   */
  val peopleSectionTitle: @Composable LazyItemScope.() -> Unit = {
	Text(
	  text = stringResource(R.string.chatlist_section_people),
	  modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
	  color = MaterialTheme.colorScheme.onSurfaceVariant,
	  style = MaterialTheme.typography.titleSmall,
	)
  }
  /**
   * The 16dp padding on all sides around the 24dp spinner gives a 56dp-tall, full-width item.
   */
  val userSearchLoadingItem: @Composable LazyItemScope.() -> Unit = {
				Box(
				  modifier = Modifier
					.fillMaxWidth()
					.padding(16.dp),
				  contentAlignment = Alignment.Center,
				) {
				  CircularProgressIndicator(modifier = Modifier.size(24.dp))
				}
			  }
  /**
   * Same layout as userSearchLoadingItem but kept as its own instance.
   */
  val publicSearchLoadingItem: @Composable LazyItemScope.() -> Unit = {
				Box(
				  modifier = Modifier
					.fillMaxWidth()
					.padding(16.dp),
				  contentAlignment = Alignment.Center,
				) {
				  CircularProgressIndicator(modifier = Modifier.size(24.dp))
				}
			  }
  /**
   * Icons.Default is the same set as Icons.Filled. No size is set, so the icon takes Icon's
   * default 24dp, unlike the 20dp pin in lambda_12.
   */
  val pinIcon: @Composable () -> Unit = {
	Icon(imageVector = Icons.Default.PushPin, contentDescription = null)
  }
  val deleteChatText: @Composable () -> Unit = {
	Text(
					  text = stringResource(R.string.chatlist_action_delete_chat),
					  color = MaterialTheme.colorScheme.error,
					)
				  }
  /**
   * Uses the same error colour as the text in deleteChatText.
   */
  val deleteChatIcon: @Composable () -> Unit = {
	Icon(imageVector = Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
  }
  /**
   * copy() changes only fontSize and fontWeight and keeps the other titleSmall fields. The 20dp
   * icon and 8dp spacer come before the text.
   */
  val newChatButtonContent: @Composable RowScope.() -> Unit = {
	Icon(
	  imageVector = Icons.Filled.Edit,
	  contentDescription = null,
	  modifier = Modifier.size(20.dp),
	)
	Spacer(Modifier.width(8.dp))
	Text(
	  text = stringResource(R.string.chatlist_new_chat),
	  style = MaterialTheme.typography.titleSmall.copy(
		fontSize = 15.sp,
		fontWeight = FontWeight.Medium,
	  ),
	)
  }
  val lambda_11: @Composable () -> Unit = {
	Text(stringResource(R.string.chatlist_delete_dialog_title))
  }
  /**
   * Fixed at 20dp, the same as lambda_13, so the two icons line up when shown together.
   */
  val lambda_12: @Composable () -> Unit = {
	Icon(
	  imageVector = Icons.Filled.PushPin,
	  contentDescription = null,
	  modifier = Modifier.size(20.dp),
	)
  }
  val lambda_13: @Composable () -> Unit = {
	Icon(
	  imageVector = Icons.Filled.Delete,
	  contentDescription = null,
	  modifier = Modifier.size(20.dp),
	)
  }
  val lambda_14: @Composable () -> Unit = {
	Text(stringResource(R.string.chatlist_new_chat_dialog_title))
  }
  val lambda_15: @Composable () -> Unit = {
	Text(stringResource(R.string.chatlist_new_chat_dialog_username_label))
  }
  /**
   * Shows a literal string instead of a string resource, so this text is the same in every locale.
   */
  val lambda_16: @Composable () -> Unit = {
	Text("@alice")
  }
}
