/*
 * Holds the chat list screen's state in flows: the full list of chats from a ChatRepository, a
 * search query and a loading flag. The public chats flow is derived from the full list and the
 * query, so any change to either rebuilds the filtered, pin-sorted list. Pin, mute and delete
 * change the local list first and then call the repository in viewModelScope. If that call throws,
 * they roll back and send a text to a one-shot snackbar channel. Chats load once at construction
 * and again on each loadChats call.
 */
package app.elsalor.messenger.feature.chatlist.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.core.common.model.ChatItem
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.common.repository.ChatRepositoryImpl
import app.elsalor.messenger.feature.chatlist.R

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatListViewModel(
    application: Application,
    private val chatRepository: ChatRepository,
) : AndroidViewModel(application) {

    companion object {
        /**
         * Each ViewModel this factory creates gets its own ChatRepositoryImpl, built from a fixed
         * AppEnvironment written inline.
         */
        fun Factory(application: Application): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    val environment = AppEnvironment(
                        "Mock",
                        "app.elsalor.messenger",
                        "https://api.chat.example",
                        "wss://api.chat.example",
                        true,
                        false,
                        false,
                    )
                    ChatListViewModel(
                        application = application,
                        chatRepository = ChatRepositoryImpl(environment),
                    )
                }
            }
    }

    /**
     * Unfiltered list as last loaded or edited; pin, mute and delete all modify this flow and roll
     * it back.
     */
    private val _allChats = MutableStateFlow<List<ChatItem>>(emptyList())
    private val _isLoading = MutableStateFlow(false)
    private val _searchQuery = MutableStateFlow("")
    /**
     * The channel is buffered, so trySend from a failed update does not suspend. receiveAsFlow
     * hands each message to only one collector.
     */
    private val _snackbarMessage = Channel<String>(Channel.BUFFERED)

    private fun str(id: Int): String = getApplication<Application>().getString(id)

    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    val snackbarMessages: Flow<String> = _snackbarMessage.receiveAsFlow()

    /**
     * Started eagerly in viewModelScope, so the value stays current even with no subscribers.
     */
    val chats: StateFlow<List<ChatItem>> = combine(_allChats, _searchQuery) { chats, query ->
        val filtered = if (query.isBlank()) chats else chats.filter {
            it.name.contains(query, ignoreCase = true) ||
                    it.preview.contains(query, ignoreCase = true)
        }
        // The sort is stable and true sorts above false, so pinned chats come first and keep their
        // order: [A, B pinned, C] becomes [B, A, C].
        filtered.sortedByDescending { it.isPinned }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        loadChats()
    }

    fun loadChats() {
        viewModelScope.launch {
            _isLoading.value = true
            // On an exception the old list stays and no message is sent; finally clears the
            // loading flag either way.
            try { _allChats.value = chatRepository.getChats() }
            catch (_: Exception) {}
            finally { _isLoading.value = false }
        }
    }

    fun search(query: String) {
        _searchQuery.value = query
    }

    // Updates are applied optimistically and rolled back if the repository call fails.
    fun pinChat(chatId: String, pin: Boolean) {
        // Snapshot taken before the local edit, read only if the repository call fails.
        val previous = _allChats.value
        _allChats.value = _allChats.value.map {
            if (it.id == chatId) it.copy(isPinned = pin) else it
        }
        viewModelScope.launch {
            try {
                chatRepository.updateChatPreferences(chatId = chatId, isPinned = pin, isMuted = null)
            } catch (_: Exception) {
                // Restores only this chat's pin state captured before this change, so any other edit
                // made to _allChats while the call was pending is kept.
                val oldPin = previous.firstOrNull { it.id == chatId }?.isPinned
                _allChats.value = _allChats.value.map {
                    if (it.id == chatId && oldPin != null) it.copy(isPinned = oldPin) else it
                }
                _snackbarMessage.trySend(str(R.string.chatlist_pin_update_failed))
            }
        }
    }

    fun muteChat(chatId: String, mute: Boolean) {
        val previous = _allChats.value
        _allChats.value = _allChats.value.map {
            if (it.id == chatId) it.copy(isMuted = mute) else it
        }
        viewModelScope.launch {
            try {
                chatRepository.updateChatPreferences(chatId = chatId, isPinned = null, isMuted = mute)
            } catch (_: Exception) {
                // Restores the whole snapshot from before this change, so any other edit to
                // _allChats made while the call was pending is undone too.
                _allChats.value = previous
                _snackbarMessage.trySend(str(R.string.chatlist_mute_update_failed))
            }
        }
    }

    fun deleteChat(chatId: String) {
        val previous = _allChats.value
        // Removes every entry with this id; an unknown id leaves the list unchanged but still goes
        // to the repository.
        _allChats.value = _allChats.value.filter { it.id != chatId }
        viewModelScope.launch {
            try {
                chatRepository.deleteChat(chatId)
            } catch (_: Exception) {
                // Puts back the full earlier list, so the deleted chat returns to its old
                // position.
                _allChats.value = previous
                _snackbarMessage.trySend(str(R.string.chatlist_delete_chat_failed))
            }
        }
    }
}
