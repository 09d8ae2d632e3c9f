/*
 * Wraps resetNavigation as a no-argument callback. It holds the model, the draft state holder and
 * every navigation state that resetNavigation takes, so it can be passed wherever a () -> Unit is
 * expected.
 */
package com.bellelio.demo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

/**
 * Each MutableState is held by reference, so a call acts on the values the states hold at that
 * moment, not on values captured at construction.
 */
internal class FeloChatAppResetNavigation(
    private val model: DemoModel,
    private val drafts: SaveableStateHolder,
    private val tab: MutableState<Tab>,
    private val chatId: MutableState<String?>,
    private val viewingBotProfile: MutableState<Boolean>,
    private val viewingSavedMemory: MutableState<Boolean>,
    private val expertId: MutableState<String?>,
    private val gameId: MutableState<String?>,
    private val walletReason: MutableState<String?>,
    private val offeredAtZero: MutableState<Boolean>,
) : () -> Unit {
    /**
     * If resetNavigation gains a parameter, this class needs a matching constructor field.
     */
    override fun invoke() {
        resetNavigation(
            model = model,
            drafts = drafts,
            tab = tab,
            chatId = chatId,
            viewingBotProfile = viewingBotProfile,
            viewingSavedMemory = viewingSavedMemory,
            expertId = expertId,
            gameId = gameId,
            walletReason = walletReason,
            offeredAtZero = offeredAtZero,
        )
    }
}
