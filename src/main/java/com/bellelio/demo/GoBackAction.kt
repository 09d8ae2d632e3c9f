/*
 * Wraps goBack as a () -> Unit object bound to six navigation state holders, so every call works
 * through the same caller-owned state.
 */
package com.bellelio.demo

import androidx.compose.runtime.MutableState

private class GoBackAction(
    private val viewingSavedMemory: MutableState<Boolean>,
    private val viewingBotProfile: MutableState<Boolean>,
    private val chatId: MutableState<String?>,
    private val expertId: MutableState<String?>,
    private val gameId: MutableState<String?>,
    private val tab: MutableState<Tab>
) : () -> Unit {
    override fun invoke() { goBack(viewingSavedMemory, viewingBotProfile, chatId, expertId, gameId, tab) }
}
