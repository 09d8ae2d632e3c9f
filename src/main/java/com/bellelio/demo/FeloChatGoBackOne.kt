/*
 * Wraps goBack as a no-argument callback. It holds the six navigation states that goBack takes.
 */
package com.bellelio.demo

import androidx.compose.runtime.MutableState

internal class FeloChatGoBackOne(
    private val viewingSavedMemory: MutableState<Boolean>,
    private val viewingBotProfile: MutableState<Boolean>,
    private val chatId: MutableState<String?>,
    private val expertId: MutableState<String?>,
    private val gameId: MutableState<String?>,
    private val tab: MutableState<Tab>,
) : () -> Unit {
    /**
     * Every call passes the same MutableState objects, so goBack sees their current values rather
     * than a snapshot taken at construction.
     */
    override fun invoke() {
        goBack(
            viewingSavedMemory = viewingSavedMemory,
            viewingBotProfile = viewingBotProfile,
            chatId = chatId,
            expertId = expertId,
            gameId = gameId,
            tab = tab,
        )
    }
}
