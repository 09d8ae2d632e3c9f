package com.bellelio.demo

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The full-screen chat route. */
class ChatScreenContent(
    private val companion: Companion,
    private val model: DemoModel,
    private val viewingSavedMemory: MutableState<Boolean>,
    private val viewingBotProfile: MutableState<Boolean>,
    private val chatId: MutableState<String?>,
    private val expertId: MutableState<String?>,
    private val gameId: MutableState<String?>,
    private val tab: MutableState<Tab>,
    private val togglePause: () -> Unit,
    private val walletReason: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // Every callback captures this companion, so actions always target the companion this
        // route was built with.
        ChatScreen(
            name = companion.name,
            messages = model.chat(companion),
            costHint = "${companion.price} coin per message",
            onBack = { goBack(viewingSavedMemory, viewingBotProfile, chatId, expertId, gameId, tab) },
            onSend = { input, attachment ->
                val result = model.sendChat(companion, input, attachment)
                if (result == SendResult.NeedsCoins) {
                    // Only a NeedsCoins result sets the wallet reason; the result is still
                    // returned so the screen can react to it.
                    walletReason.value = "Keep chatting with ${companion.name}"
                }
                result
            },
            error = model.chatError(companion.id),
            onRetry = { message -> model.retryChat(companion.id, message) },
            onDiscardPending = { model.discardPending(companion.id) },
            companion = companion,
            onOpenProfile = { viewingBotProfile.value = true },
            onMute = {
                model.changeNotificationSetting(companion.id, "muted", !companion.notificationsMuted)
            },
            onTogglePause = togglePause,
            onViewMemory = { viewingSavedMemory.value = true },
            onClearChat = { model.clearChat(companion.id) },
            isClearingChat = model.isClearingChat(companion.id),
            canLoadOlder =
                if (model.hasOlder(companion.id)) {
                    { model.loadOlder(companion.id) }
                } else {
                    // Null rather than a no-op lambda when this companion has no older history.
                    null
                },
            isLoadingOlder = false,
            onChatLocked =
                if (!model.canChat(companion)) {
                    { walletReason.value = "Keep chatting with ${companion.name}" }
                } else {
                    // Null when chatting is allowed; otherwise a locked chat sets the same wallet
                    // reason as a refused send.
                    null
                }
        )
    }
}
