/*
 * Shows ChatScreen for one companion and maps each of its actions onto navigation state owned by
 * the caller. Back runs goBack over six holders, profile and saved memory set their flags to true,
 * wallet stores its argument, and check-ins call togglePause.
 */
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
    /**
     * As an operator invoke, an instance is called like a composable function, as content(),
     * inside composition.
     */
    @Composable
    operator fun invoke() {
        ChatScreen(
            bot = companion,
            model = model,
            onBack = { goBack(viewingSavedMemory, viewingBotProfile, chatId, expertId, gameId, tab) },
            onProfile = { viewingBotProfile.value = true },
            onSavedMemory = { viewingSavedMemory.value = true },
            onToggleCheckins = togglePause,
            onWallet = { walletReason.value = it },
        )
    }
}
